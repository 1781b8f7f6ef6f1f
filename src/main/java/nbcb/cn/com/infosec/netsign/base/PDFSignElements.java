package nbcb.cn.com.infosec.netsign.base;

/**
 *
 * <p>Title: PdfSignElements</p>
 * <p>Description: pdf签名自定义签名域，加印章参数类，
 * 包括印章的位置信息，签名域信息，印章信息</p>
 */
public class PDFSignElements implements PDFObject {
	private String fieldName;
	private String stamp;
	private String signSubject;
	
	public PDFSignElements()
	{
		
	}
	
	/**
     * 设置获取签名域名称
     * @param fieldName
     * @return 签名域名称
     */
    public String getFieldName() {
        return this.fieldName;
    }
    public void setFieldName(String fieldName){
    	this.fieldName = fieldName;
    }
    
    
    /**
     * 设置获取印章信息
     * @param stamp
     * @return 印章信息
     */
    public String getStamp() {
        return this.stamp;
    }
    public void setStamp(String stamp){
    	this.stamp = stamp;
    }
    
    
    /**
     * 设置获取签章主题
     * @param signSubject
     * @return 签名主题
     */
    public String getSignSubject() {
        return this.signSubject;
    }
    public void setSignSubject(String signSubject){
    	this.signSubject = signSubject;
    }

}
