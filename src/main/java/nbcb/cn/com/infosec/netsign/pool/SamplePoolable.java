package nbcb.cn.com.infosec.netsign.pool;

public class SamplePoolable implements Poolable
{
	public boolean equals(Poolable p) {
		return this == p;
	}

	public void init(Object para) throws Exception {
	}

	public void destory() throws Exception {
	}
}
