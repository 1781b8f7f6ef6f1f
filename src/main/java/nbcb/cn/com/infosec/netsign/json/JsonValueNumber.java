/*
 * Holds a JSON number as a BigDecimal.
 */
package nbcb.cn.com.infosec.netsign.json;

import java.math.BigDecimal;

public class JsonValueNumber implements JsonValue {
	private BigDecimal value;

	public JsonValueNumber() {
	};

	public String getType() {
		return JsonValue.TYPE_NUMBER;
	}

	void setValue(BigDecimal value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toJson() {
		// BigDecimal.toString may use exponent form, e.g. a value parsed from 1e3 prints as 1E+3;
		// an unset value throws NullPointerException.
		return new StringBuffer(" ").append(value.toString()).append(" ").toString();
	}

}
