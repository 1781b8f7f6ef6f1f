/*
 * Carries a string that toJson returns exactly as stored, with no quoting, or null while unset.
 */
package nbcb.cn.com.infosec.netsign.json;

public class JsonValueDirect implements JsonValue {
	private String value;

	public JsonValueDirect() {
	};

	public String getType() {
		return JsonValue.TYPE_DIRECT;
	}

	void setValue(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toJson() {
		return value;
	}

}
