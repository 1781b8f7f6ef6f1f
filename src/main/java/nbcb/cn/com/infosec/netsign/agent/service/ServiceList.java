/*
 * Keeps services in an array that is replaced rather than grown: adds and removes copy into a new
 * array under syncObj. Duplicates by ip and port are refused, as are services with no ip or a
 * non-positive port. getAllServices and filter return new lists over a copied array, which
 * selectors sort or shrink without touching this one; the NSService objects are shared, so their
 * state changes show in every list.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import java.util.Arrays;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

/**
 * 封装可用服务器的列表
 *
 */
public class ServiceList {
    /**
     * Null until the first add when built with the no-argument constructor; size reports 0 for
     * null.
     */
    private NSService[] list = null;
    private Object syncObj = new Object();

    /*-----获取服务的类型------start---*/
    public static final int SERVICE_TYPE_AVAILABLE = 0x00000001;
    public static final int SERVICE_TYPE_TOBETEST = 0x00000002;
    public static final int SERVICE_TYPE_DEAD = 0x00000004;
    /*-----获取服务的类型------end-----*/

    public ServiceList(){

    }

    public ServiceList(NSService[] list){
        this.list = list;
    }

    public NSService get(int i){
        return this.list[i];
    }

    //为不重复添加服务提供包含测试
    public int contains(NSService s){
        // Returns the index of the first equal service, or -1; input with no ip or a non-positive
        // port gives -1 without scanning.
        if(s == null || s.getIp() == null || s.getPort()<=0 || (this.list != null && this.list.length == 0 && s==null))
            return -1;
        for(int i=0;this.list !=null && i<this.list.length;i++){
            try{
                if(list[i].equals(s))
                    return i;
            }catch (Throwable e) {
            }
        }
        return -1;
    }

    public void addService (NSService s){
        if(s == null || s.getIp() == null || s.getPort()<=0)
            return;

        synchronized(this.syncObj){
            if(list == null)
                list = new NSService[0];
            // The new service's id is its index, so the third service added to an empty list gets
            // id 2.
            if(this.contains(s)<0){ //不包含，则添加
                NSService[] tmp = new NSService[list.length+1];
                System.arraycopy(list, 0, tmp, 0, list.length);
                s.setId(tmp.length-1);
                tmp[tmp.length-1] = s;
                this.list = tmp;
            }
        }
    }

    public void removeService(NSService s){
        if(s == null || s.getIp() == null || s.getPort()<=0)
            return;

        synchronized(this.syncObj){
            if(list == null || list.length == 0)
                return;
            int i = this.contains(s);
            if(i<0) //不包含服务
                return;

            // Copies the items before and after i; removing index 1 from four items keeps item 0,
            // then items 2 and 3.
            NSService[] tmp = new NSService[list.length-1];
            System.arraycopy(list, 0, tmp, 0, i);
            System.arraycopy(list, i+1, tmp, i, list.length-i-1);
            list = tmp;
        }
    }

    /**
     * Removes by position and returns the removed service, or null when the list is empty or the
     * index is out of range.
     */
    public NSService removeService(int index){
        NSService nss = null;
        if(list == null || list.length == 0)
            return null;

        if(index < 0 || list.length <= index){
            return null;
        }

        nss = list[index];

        NSService[] tmp = new NSService[list.length-1];
        int x = 0;
        for(int i=0;i<list.length;i++){
            if(i != index){
                tmp[x] = list[i];
                x++;
            }
        }
        list = tmp;
        return nss;
    }

    //排序
    public void sort(){
        synchronized(this.syncObj){
            if(list == null || list.length == 0)
                return;
            // Orders by NSService.compareTo, so the service to use next ends up at index 0.
            Arrays.sort(list);
        }
    }

    /**
     * 获取所有服务的副本，列表为空时返回null。
     */
    public ServiceList getAllServices(){
        // Only the array is copied; both lists hold the same NSService objects.
        if(list == null || list.length == 0)
            return null;
        try{
            NSService[] tmp = new NSService[list.length];
            System.arraycopy(list, 0, tmp, 0, tmp.length);
            return new ServiceList(tmp);
        }catch (Exception e) {
            return this.getAllServices();
        }
    }

    /**
     * 返回内部数组，不做复制。
     */
    public NSService[] toArray(){
        return list;
    }

    /**
     * 根据服务的类型分别获取服务的地址
     */
    public ServiceList filter(int type)
    {
        // Scans a copy, so additions to the new list never disturb this loop.
        ServiceList allList = this.getAllServices();
        if (allList == null)
            return null;
        NSService[] all = allList.toArray();
        if (all == null)
            return null;
        ServiceList l = new ServiceList();
        for (int i = 0; i < all.length; i++)
        {
            if (((type & SERVICE_TYPE_AVAILABLE) != 0) && (all[i].isAvailable()))
                l.addService(all[i]);
            // A last test time later than now is reset to 0, which makes a down service count as
            // due for retest at once.
            if(all[i].getLastTestTime()>System.currentTimeMillis())
                all[i].setLastTestTime(0);
            // To-be-tested means down and last tested at least one interval ago; with interval
            // 1000 and a test 1500 ms ago, the service qualifies.
            if ((type & SERVICE_TYPE_TOBETEST) != 0 &&
                    !all[i].isAvailable() &&
                    System.currentTimeMillis() - all[i].getLastTestTime() >= NetSignAgentRes.getTestInterval())
                l.addService(all[i]);
            // Dead is the rest of the down services: last tested less than one interval ago.
            if (((type & SERVICE_TYPE_DEAD) != 0) &&
                !all[i].isAvailable()&&
                System.currentTimeMillis() - all[i].getLastTestTime() < NetSignAgentRes.getTestInterval())
                l.addService(all[i]);
        }
        return l;
    }
    
	public int size() {
		if (this.list == null)
			return 0;

		return this.list.length;
	}

	public NSService getService(int i) {
		return this.list[i];
	}
	
	/**
	 * An unset or empty list prints as an empty string, without the prefix.
	 */
	public String toString(){
		if(this.list == null || this.list.length == 0)
			return "";
		
		StringBuffer buf = new StringBuffer("ServiceList:");
		int size = this.list.length;
		for(int i=0;i<size;i++){
			buf.append(new StringBuffer("[").append(list[i].toString()).append("]").toString());
		}
		return buf.toString();
	}
}
