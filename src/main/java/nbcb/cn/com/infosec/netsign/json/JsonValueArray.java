/*
 * Ordered list of JsonValue elements, filled by the parser through add and rendered by toJson.
 */
package nbcb.cn.com.infosec.netsign.json;

import java.util.ArrayList;

public class JsonValueArray implements JsonValue {
	private ArrayList values = new ArrayList();

	public JsonValueArray() {
	}

	public String getType() {
		return JsonValue.TYPE_OBJECT;
	}

	void setValue(ArrayList values) {
		this.values = values;
	}

	public Object getValue() {
		return values;
	}

	public int size() {
		// A null list, reachable only through setValue, reads as empty here and as null in get.
		if (values != null)
			return values.size();

		return 0;
	}

	public void add(JsonValue value) {
		values.add(value);
	}

	public JsonValue get(int i) {
		if (values != null)
			return (JsonValue) values.get(i);

		return null;
	}

	public String toJson() {
		StringBuffer buf = new StringBuffer();
		buf.append("[\n");

		int size = size();
		// Each element goes on its own line, with a comma after all but the last.
		for (int i = 0; i < size; i++) {
			buf.append(" ").append(get(i).toJson()).append(" ");
			if (i != size - 1)
				buf.append(",");

			buf.append("\n");
		}
		buf.append("]");

		return buf.toString();

	}

}
