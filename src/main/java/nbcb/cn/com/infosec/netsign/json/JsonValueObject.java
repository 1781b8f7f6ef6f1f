/*
 * Wraps a nested JsonObject as a value; toJson delegates to it and throws NullPointerException
 * while unset.
 */
package nbcb.cn.com.infosec.netsign.json;

public class JsonValueObject implements JsonValue {
	private JsonObject value;

	public JsonValueObject() {
	};

	public String getType() {
		return JsonValue.TYPE_OBJECT;
	}

	public void setValue(JsonObject value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toJson() {
		return value.toJson();
	}
}
