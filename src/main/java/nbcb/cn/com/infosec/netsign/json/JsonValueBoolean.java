/*
 * Holds one Boolean parsed from a true or false literal.
 */
package nbcb.cn.com.infosec.netsign.json;

public class JsonValueBoolean implements JsonValue {
	private Boolean value;

	public JsonValueBoolean() {
	}

	public String getType() {
		return JsonValue.TYPE_OBJECT;
	}

	void setValue(Boolean value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toJson() {
		// An unset value renders as null, since StringBuffer.append writes a null object as null.
		return new StringBuffer(" ").append(value).append(" ").toString();
	}

}
