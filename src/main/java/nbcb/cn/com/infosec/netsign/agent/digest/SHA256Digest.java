/*
 * Adapts Bouncy Castle's SHA-256 digest to the ExtendedDigest interface without adding any
 * behaviour.
 */
package nbcb.cn.com.infosec.netsign.agent.digest;

public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest implements ExtendedDigest
{
}
