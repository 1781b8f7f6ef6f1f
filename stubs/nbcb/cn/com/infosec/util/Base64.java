/* Stand-in for the Infosec Base64 codec (util): the same codec as util.encoders.Base64. */
package nbcb.cn.com.infosec.util;

public class Base64 extends nbcb.cn.com.infosec.util.encoders.Base64 {
}
