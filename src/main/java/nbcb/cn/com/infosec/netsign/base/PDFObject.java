package nbcb.cn.com.infosec.netsign.base;

/**
 * <p>
 * 文件摘要 : PDF文件处理需要的一些类
 * 
 * </p>
 */
public interface PDFObject {
	
}
