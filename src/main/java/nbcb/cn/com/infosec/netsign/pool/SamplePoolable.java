package nbcb.cn.com.infosec.netsign.pool;

/**
 * Empty Poolable with the implicit public no-argument constructor that Pool needs to create it by
 * class name.
 */
public class SamplePoolable implements Poolable
{
}
