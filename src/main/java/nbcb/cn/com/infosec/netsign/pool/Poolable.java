package nbcb.cn.com.infosec.netsign.pool;

/**
 * Marker interface with no methods; Pool casts each object it hands out to this type.
 */
public interface Poolable
{
}
