/*
 * Adds to Digest a way to ask for the digest's output length in bytes.
 */
package nbcb.cn.com.infosec.netsign.agent.digest;

public interface ExtendedDigest
    extends Digest
{
    /**
     * 算法输出长度
     */
    int getByteLength();
}
