package nbcb.cn.com.infosec.netsign.der.util;

/**
 * 证书中的公钥(SubjectPublicKeyInfo编码)
 */
public class PublicKey {
}
