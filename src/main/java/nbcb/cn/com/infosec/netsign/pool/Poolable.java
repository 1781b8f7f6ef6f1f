package nbcb.cn.com.infosec.netsign.pool;

public interface Poolable
{
	boolean equals(Poolable p);

	void init(Object para) throws Exception;

	void destory() throws Exception;
}
