/*
 * Checks the JSON parser on a mixed object, a round trip through toJson after remove and put,
 * escape handling, and malformed input.
 */
package nbcb.cn.com.infosec.netsign.json;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class JsonParserTest {

	private static JsonObject parse(String s) {
		return new JsonParser("UTF-8").parse(s.toCharArray());
	}

	@Test
	public void readAndWrite() {
		JsonObject jo = parse(" {\"name\" : \"abc\", \"n\":-1.5e2,\"ok\":true,\"list\":[1, \"x\", null],\"sub\":{\"k\":false}} ");
		assertEquals("abc", jo.getValue("name").getValue());
		// BigDecimal.equals compares scale, so the parser must keep the exponent form: -1.5e2 is
		// unscaled -15 at scale -1, not -150.
		assertEquals(new BigDecimal("-1.5e2"), jo.getValue("n").getValue());
		assertEquals(Boolean.TRUE, jo.getValue("ok").getValue());
		// Booleans and arrays both report TYPE_OBJECT; only the null element gets TYPE_NULL.
		assertEquals(JsonValue.TYPE_OBJECT, jo.getValue("ok").getType());
		JsonValueArray list = (JsonValueArray) jo.getValue("list");
		assertEquals(JsonValue.TYPE_OBJECT, list.getType());
		assertEquals(3, list.size());
		assertEquals(JsonValue.TYPE_NULL, list.get(2).getType());
		JsonObject sub = (JsonObject) jo.getValue("sub").getValue();
		assertEquals(Boolean.FALSE, sub.getValue("k").getValue());

		jo.remove("n");
		jo.put("s2", jo.getValue("name"));
		JsonObject again = parse(jo.toJson());
		// The order of names from getNames is not fixed, so they are sorted before comparing.
		ArrayList names = Collections.list(again.getNames());
		Collections.sort(names);
		assertEquals("[list, name, ok, s2, sub]", names.toString());
		assertEquals("abc", again.getValue("s2").getValue());
		assertEquals(3, ((JsonValueArray) again.getValue("list")).size());
	}

	@Test
	public void escapesAndMalformed() {
		JsonObject jo = parse("{\"s\":\"a\\\"b\\n\"}");
		// Backslash escapes stay as written; the value keeps the backslashes rather than becoming
		// a quote and a newline.
		assertEquals("a\\\"b\\n", jo.getValue("s").getValue());

		// Malformed input, and a top-level array, give null instead of throwing.
		assertNull(parse("{\"a\":}"));
		assertNull(parse("{\"a\":1"));
		assertNull(parse("{\"a\":tru}"));
		assertNull(parse("[1]"));
	}
}
