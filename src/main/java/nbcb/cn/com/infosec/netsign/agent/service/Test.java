/*
 * Exercises selection and ordering on five services. testSelector builds a selector from a fresh
 * copy of the list each second and prints its choice, marking that choice down on round ten;
 * testCompair sorts the services once and prints the resulting order.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

public class Test {

    /**
     * 循环失败的这台S对选择器的影响
     */
    private static void testSelector(){
        // Interval 1000 with last test times of 0 and 1000 makes both down services due for
        // retest; mode 3 falls through to the ordered selector, and with auto test off those due
        // services stay in the filtered list.
        NetSignAgentRes.setTestInterval(1000);
        NetSignAgentRes.setConnectionMode(3);
        NetSignAgentRes.setAutoTest(false);

        NSService s1 = new NSService();
        s1.setIp("192.168.0.1");
        s1.setPort(10001);
        s1.setStatus(true);
        s1.setConnCount(5);

        NSService s2 = new NSService();
        s2.setIp("192.168.0.2");
        s2.setPort(10001);
        s2.setStatus(true);
        s2.setLastTestTime(2000);
        s2.setConnCount(1);

        NSService s3 = new NSService();
        s3.setIp("192.168.0.3");
        s3.setPort(10001);
        s3.setStatus(true);
        s3.setLastTestTime(3000);
        s3.setConnCount(1);

        NSService s4 = new NSService();
        s4.setIp("192.168.0.4");
        s4.setPort(10001);
        s4.setStatus(false);
        s4.setLastTestTime(0);
        s4.setConnCount(1);

        NSService s5 = new NSService();
        s5.setIp("192.168.0.5");
        s5.setPort(10001);
        s5.setStatus(false);
        s5.setLastTestTime(1000);
        s5.setConnCount(0);

        ServiceList sl = new ServiceList();
        sl.addService(s1);
        sl.addService(s2);
        sl.addService(s3);
        sl.addService(s4);
        sl.addService(s5);

        int i=0;

        while(true){
            // A fresh copy and selector each round means the ordered selector always starts again
            // from the first service.
            ServiceList sll = sl.getAllServices();
            ServiceSelector ss = SelectorFactory.newServiceSecector(sll);
            NSService s = ss.nextService();
            // Marking the pick down changes the shared object; with a last test time of 0 it still
            // counts as due for retest, so later rounds keep listing it.
            if(i==10){ //测试第二次的
                s.setStatus(false);
                s = ss.nextService();
            }
            System.out.println(s);
            try{
                Thread.sleep(1000);
            }catch (Exception e) {
            }
            i++;
        }
    }

    /**
     * Here s4 was tested 100 ms ago, under the 1000 ms interval, so it is the only down service
     * not yet due for retest.
     */
    private void testCompair(){
        NetSignAgentRes.setTestInterval(1000);

        NSService s1 = new NSService();
        s1.setIp("192.168.0.1");
        s1.setPort(10001);
        s1.setStatus(true);
        s1.setConnCount(5);

        NSService s2 = new NSService();
        s2.setIp("192.168.0.2");
        s2.setPort(10001);
        s2.setStatus(true);
        s2.setLastTestTime(2000);
        s2.setConnCount(1);

        NSService s3 = new NSService();
        s3.setIp("192.168.0.3");
        s3.setPort(10001);
        s3.setStatus(true);
        s3.setLastTestTime(3000);
        s3.setConnCount(1);

        NSService s4 = new NSService();
        s4.setIp("192.168.0.4");
        s4.setPort(10001);
        s4.setStatus(false);
        s4.setLastTestTime(System.currentTimeMillis() - 100);
        s4.setConnCount(1);

        NSService s5 = new NSService();
        s5.setIp("192.168.0.5");
        s5.setPort(10001);
        s5.setStatus(false);
        s5.setLastTestTime(1000);
        s5.setConnCount(0);

        ServiceList sl = new ServiceList();
        sl.addService(s1);
        sl.addService(s2);
        sl.addService(s3);
        sl.addService(s4);
        sl.addService(s5);

        // Example: s1 (up, 5 connections) against s2 (up, 1 connection) compares as 4, so s2 sorts
        // before s1.
        sl.sort();

        System.out.println(sl.toString());
    }
}
