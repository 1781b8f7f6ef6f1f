package nbcb.cn.com.infosec.netsign.agent.digest;

public interface Digest{
    /**
     * 返回摘要算法名称
     */
    String getAlgorithmName();

    /**
     * 算法输出长度
     */
    int getDigestSize();

    /**
     * 更新缓冲区
     * @param in 输入字节
     */
    void update(byte in);

    /**
     * 输入缓冲区
     * @param in 输入缓冲区
     * @param inOff 输入缓冲区偏移量
     * @param len 字节长度
     */
    void update(byte[] in, int inOff, int len);

    /**
     * 摘要，输出为缓冲区
     * @param out 输出缓冲区
     * @param outOff 输出缓冲区偏移量
     * @return 算法输出长度
     */
    int doFinal(byte[] out, int outOff);

    /**
     * 重置缓冲区
     */
    void reset();
}
