/*
 * Holds a string value with a second string, realString; the parser sets both to the raw text
 * between the quotes.
 */
package nbcb.cn.com.infosec.netsign.json;

public class JsonValueString implements JsonValue {
	private String value;
	private String realString;

	public JsonValueString() {
	};

	public String getType() {
		return JsonValue.TYPE_STRING;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setRealString(String realString) {
		this.realString = realString;
	}

	public String getRealString() {
		return realString;
	}

	public String toJson() {
		StringBuffer buf = new StringBuffer();
		// Writes value between quotes as stored, so escape sequences kept from parsing come out
		// unchanged.
		return buf.append(" \"").append(value).append("\" ").toString();
	}

}
