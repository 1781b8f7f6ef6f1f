package nbcb.cn.com.infosec.netsign.base;

public class PDFPosition{
	
	public static final int PDF_DIRECT_POS = 1;
	public static final int PDF_BOOKMARK_POS = 2;
	public static final int PDF_TEXT_POS = 3;
	
	private int type;
	
	public PDFPosition() {
		
    }
	
	/**
     * 设置获取位置类型
     * 1 --> 直接坐标定位
     * 2 --> 书签定位
     * 3 --> 关键字定位
     * @param type
     * @return type
     */
	public void setType(int type){
		this.type=type;
	}
    
	public int getType() {
        return this.type;
    }
    
    /**
     * 用于直接坐标定位
     * 设置获取目标位置所在页面的页码
     * @param page
     * @return the 页码
     */
    public void setPage(int page){
    	
    }
    
    public int getPage(){
		return 0;
    }
    
    /**
     * 用于直接坐标定位
     * 设置获取目标位置的x1坐标
     * @param x1
     * @return the x1 坐标
     */
    public void setX1(int x1){
    	
    }
    
    public int getX1(){
		return 0;
    }
    
    /**
     * 用于直接坐标定位
     * 设置获取目标位置的y1坐标
     * @param y1
     * @return the y1 坐标
     */
    public void setY1(int y1){
    	
    }
    
    public int getY1(){
		return 0;
    }
    
    /**
     * 用于直接坐标定位
     * 设置获取目标位置的x2坐标
     * @param x2
     * @return the x2 坐标
     */
    public void setX2(int x2){
    	
    }
    
    public int getX2(){
		return 0;
    }
    
    /**
     * 用于直接坐标定位
     * 设置获取目标位置的y2坐标
     * @param y2
     * @return the y2 坐标
     */
    
    public void setY2(int y2){
    	
    }
    
    public int getY2(){
		return 0;
    }
    
    /**
     * 用于书签定位
     * 设置获取书签的文字
     * @param bookmark
     * @return 书签文字
     */
    public void setBookmark(String bookmark){
    	
    }
    
    public String getBookmark(){
    	return null;
    }
    
    /**
     * 用于关键字定位(文本域定位)
     * 设置获取签章所参考文字的内容
     * @param text
     * @return 文字内容
     */
    public void setText(String text){
    	
    }
    
    public String getText(){
    	return null;
    }
    
    /**
     * 用于关键字定位(文本域定位)
     * 设置获取目标位置距离关键字的位置
     * @param relativePos
     * @return 相对位置
     */
    public void setRelativePos(int relativePos){
    	
    }
    
    public int getRelativePos(){
		return 0;
    }
    
    /**
     * 用于关键字定位(文本域定位)
     * 设置获取目标宽度
     * @param width
     * @return 宽度
     */
    public void setWidth(int width){
    	
    }
    
    public int getWidth(){
		return 0;
    }
    
    /**
     * 用于关键字定位(文本域定位)
     * 设置获取目标高度
     * @param height
     * @return 高度
     */
    public void setHeight(int height){
    	
    }
    
    public int getHeight(){
		return 0;
    }
}
