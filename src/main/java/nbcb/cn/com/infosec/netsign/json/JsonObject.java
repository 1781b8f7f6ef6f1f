/*
 * Keeps JSON name/value pairs in a ConcurrentHashMap, so a null name or value makes put throw
 * NullPointerException. getValue returns null for an absent name.
 */
package nbcb.cn.com.infosec.netsign.json;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class JsonObject {
	private ConcurrentHashMap nvps = new ConcurrentHashMap();

	public Enumeration getNames() {
		return nvps.keys();
	}

	public JsonValue getValue(String name) {
		return (JsonValue) nvps.get(name);
	}

	public void put(String name, JsonValue value) {
		nvps.put(name, value);
	}

	public void remove(String name) {
		nvps.remove(name);
	}

	/**
	 * Pairs come out in the map's iteration order, not insertion order; every pair but the last is
	 * followed by a comma.
	 */
	public String toJson() {
		StringBuffer buf = new StringBuffer();
		buf.append("{\n");

		Enumeration names = getNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			buf.append("\"").append(name).append("\" : ").append(getValue(name).toJson()).append(" ");
			if (names.hasMoreElements())
				buf.append(",");

			buf.append("\n");
		}

		buf.append("}");

		return buf.toString();
	}

}
