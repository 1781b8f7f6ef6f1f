/* Stand-in for the bank host's (CNCC BBMS) signature service interface, as the project implements it. */
package nbcb.cn.cncc.bbms.common;

public interface ISignatureService {

	String p1SignMsg(byte[] msg, String certname, String pwd, String ip, int port);

	boolean p1VerifySignMsg(byte[] sourceData, String signData, String dn, byte[] certData, String ip, int port, String pwd);

	String p7SignMsg(byte[] msg, String certname, String pwd, String ip, int port);

	X509CertInfo p7VerifySignMsg(byte[] sourceData, String signData, String ip, int port, String pwd);
}
