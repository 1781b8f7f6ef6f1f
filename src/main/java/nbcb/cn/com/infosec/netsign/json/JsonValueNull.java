/*
 * JSON null: getValue always gives null, and toJson a fixed null literal.
 */
package nbcb.cn.com.infosec.netsign.json;

public class JsonValueNull implements JsonValue {

	public JsonValueNull() {
	}

	public String getType() {
		return JsonValue.TYPE_NULL;
	}

	public Object getValue() {
		return null;
	}

	public String toJson() {
		return " null ";
	}

}
