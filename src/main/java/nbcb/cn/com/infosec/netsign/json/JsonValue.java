/*
 * Common view of a parsed JSON value: getType gives one of the kind tags below, getValue the held
 * Java object, and toJson its text form.
 */
package nbcb.cn.com.infosec.netsign.json;

public interface JsonValue {
	public final static String TYPE_STRING="string";
	public final static String TYPE_NUMBER="number";
	public final static String TYPE_OBJECT="object";
	public final static String TYPE_ARRAY="array";
	public final static String TYPE_BOOLEAN="boolean";
	public final static String TYPE_NULL="null";
	public final static String TYPE_DIRECT="direct";
	
	public String getType();
	public Object getValue();
	public String toJson();
	
}
