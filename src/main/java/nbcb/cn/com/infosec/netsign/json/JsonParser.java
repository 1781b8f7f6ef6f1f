/*
 * Parses JSON text held in a char array into JsonObject and JsonValue trees by recursive descent.
 * All methods share the array and a cursor, indexNow. Each value parser starts at its given index
 * and leaves indexNow just past what it read, except parseObject, which stops on the closing
 * brace. Malformed input makes the parse return null rather than throw. Because input and cursor
 * live in fields, an instance runs one parse at a time, and parse must come before the
 * package-level methods.
 */
package nbcb.cn.com.infosec.netsign.json;

import java.math.BigDecimal;

public class JsonParser {
	/**
	 * The whitespace skipSpace accepts: space, tab, carriage return and newline.
	 */
	public final static char[] spaceChars = { ' ', '	', '\r', '\n' };
	public final static char objectStart = '{';
	public final static char objectEnd = '}';
	public final static char arrayStart = '[';
	public final static char arrayEnd = ']';
	public final static char splitNameValue = ':';
	public final static char splitPair = ',';
	public final static char quote = '\"';
	public final static char rsolidus = '\\';
	/**
	 * Upper-case because literals are compared after toUpperCase, which makes true, false and null
	 * case-insensitive.
	 */
	public final static String jsonTrue = "TRUE";
	public final static String jsonFalse = "FALSE";
	public final static String jsonNull = "NULL";

	private int indexNow = 0;
	private String encoding = "UTF-8";

	private char[] jsonStr;

	public JsonParser(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The top level must be an object; a top-level array or bare value returns null.
	 */
	public JsonObject parse(char[] jsonStr) {
		this.jsonStr = jsonStr;
		return parseObject(0);
	}

	public JsonObject parseObject(int start) {
		indexNow = skipSpace(start);
		if (indexNow >= jsonStr.length || jsonStr[indexNow] != objectStart)
			return null;

		indexNow++;
		JsonObject jo = new JsonObject();

		for (;;) {
			indexNow = skipSpace(indexNow);
			if (indexNow >= jsonStr.length)
				return null;

			if (jsonStr[indexNow] == quote) {
				// The name runs to the first unescaped quote; its characters, escapes included,
				// are copied undecoded.
				int end = findKeyChar(quote, indexNow + 1);
				if (end < 0)
					return null;

				char[] namebs = new char[end - indexNow - 1];

				System.arraycopy(jsonStr, indexNow + 1, namebs, 0, namebs.length);
				indexNow = end;

				// Finds the next unescaped colon, passing over anything between the closing quote
				// and it.
				indexNow = findKeyChar(splitNameValue, indexNow);
				if (indexNow < 0)
					return null;

				JsonValue value = parseValue(indexNow + 1);
				if (value == null)
					return null;

				try {
					jo.put(new String(namebs), value);
				} catch (Exception ex) {
				}
			} else if (jsonStr[indexNow] == splitPair) {
				// Commas are skipped between pairs rather than required.
				indexNow++;
				continue;
			} else
				break;
		}

		// Reached on any character other than a quote or comma; '{}' stops here at once. indexNow
		// stays on the '}' for the caller.
		if (jsonStr[indexNow] == objectEnd)
			return jo;
		else
			return null;
	}

	JsonValue parseValue(int start) {
		indexNow = skipSpace(start);
		if (indexNow >= jsonStr.length)
			return null;

		switch (jsonStr[indexNow]) {
		case objectStart:
			return parseObjectValue(indexNow);
		case arrayStart:
			return parseArrayValue(indexNow);
		case quote:
			return parseStringValue(indexNow);
		case 't':
		case 'T':
		case 'f':
		case 'F':
			return parseBooleanValue(indexNow);
		case 'n':
		case 'N':
			return parseNullValue(indexNow);
		default:
			// A value that does not start with a digit or '-' ends up as null here.
			return parseNumberValue(indexNow);
		}
	}

	JsonValue parseNumberValue(int start) {
		char b = jsonStr[start];
		int x;
		// Scans digits, '+', 'e', 'E' and '.' after the first character, then lets BigDecimal
		// validate the text. E.g. at 12.5, it reads 12.5 and leaves indexNow on the comma.
		if ((b >= '0' && b <= '9') || (b == '-')) {
			for (x = start + 1; x < jsonStr.length; x++) {
				b = jsonStr[x];
				if ((b >= '0' && b <= '9') || (b == '+') || (b == 'e') || (b == 'E') || (b == '.')) {
					continue;
				}

				break;
			}
		} else {
			return null;
		}

		char[] bs = new char[x - start];
		System.arraycopy(jsonStr, start, bs, 0, bs.length);
		try {
			BigDecimal bd = new BigDecimal(new String(bs));

			JsonValueNumber jvn = new JsonValueNumber();
			jvn.setValue(bd);
			indexNow = x;

			return jvn;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	JsonValue parseArrayValue(int start) {
		// Steps past '['. Commas between elements are skipped, and '[]' yields an empty array with
		// indexNow just past ']'.
		start++;
		JsonValueArray jva = new JsonValueArray();
		indexNow = start;

		for (;;) {
			indexNow = skipSpace(indexNow);
			if (indexNow >= jsonStr.length)
				return null;
			if (jsonStr[indexNow] != arrayEnd) {
				if (jsonStr[indexNow] == splitPair) {
					indexNow++;
					continue;
				}

				JsonValue jv = parseValue(indexNow);
				if (jv == null)
					return null;
				jva.add(jv);

			} else {
				// step past the closing bracket
				indexNow++;
				break;
			}
		}

		return jva;
	}

	JsonValue parseObjectValue(int start) {
		// indexNow equals start here, since parseValue set it before dispatching.
		JsonObject jo = parseObject(indexNow);
		if (jo != null) {
			JsonValueObject jvo = new JsonValueObject();
			jvo.setValue(jo);

			// parseObject leaves indexNow on '}', so this steps past it like the other value
			// parsers.
			indexNow++;
			return jvo;
		} else {
			return null;
		}
	};

	JsonValue parseNullValue(int start) {
		JsonValueNull jvb = new JsonValueNull();
		// Keeps the four-character copy inside the input; only those four characters are compared.
		if (start + jsonNull.length() > jsonStr.length)
			return null;
		char[] bs = new char[jsonNull.length()];
		System.arraycopy(jsonStr, start, bs, 0, bs.length);
		String str = new String(bs);
		str = str.toUpperCase();

		if (str.equals(jsonNull)) {
			indexNow = start + bs.length;
			return jvb;
		}

		return null;
	};

	JsonValue parseBooleanValue(int start) {
		JsonValueBoolean jvb = new JsonValueBoolean();

		// The first character picks the literal to expect; any other spelling of the same length
		// returns null.
		if ((jsonStr[start] == 'f') || (jsonStr[start] == 'F')) {
			if (start + jsonFalse.length() > jsonStr.length)
				return null;
			char[] bs = new char[jsonFalse.length()];
			System.arraycopy(jsonStr, start, bs, 0, bs.length);
			String str = new String(bs);
			str = str.toUpperCase();

			if (str.equals(jsonFalse)) {
				jvb.setValue(Boolean.FALSE);
				indexNow = start + bs.length;
			} else {
				return null;
			}
		} else {

			if (start + jsonTrue.length() > jsonStr.length)
				return null;
			char[] bs = new char[jsonTrue.length()];
			System.arraycopy(jsonStr, start, bs, 0, bs.length);
			String str = new String(bs);
			str = str.toUpperCase();

			if (str.equals(jsonTrue)) {
				jvb.setValue(Boolean.TRUE);
				indexNow = start + bs.length;
			} else {
				return null;
			}
		}

		return jvb;
	}

	JsonValue parseStringValue(int start) {
		JsonValueString jvs = new JsonValueString();
		// The string ends at the first unescaped quote; the raw text between the quotes, escapes
		// included, becomes both value and realString.
		int end = findKeyChar(quote, start + 1);
		if (end < 0)
			return null;
		char[] value = new char[end - start - 1];

		System.arraycopy(jsonStr, start + 1, value, 0, value.length);
		try {

			String str = new String(value);
			jvs.setValue(str);
			jvs.setRealString(str);

		} catch (Exception ex) {
		}
		// Moves past the closing quote.
		indexNow = end + 1;

		return jvs;
	};

	String parseRealString(String str) {
		char[] cs = str.toCharArray();

		int start = 0;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] != rsolidus)
				continue;

			buf.append(cs, start, (start - i));
			i++;
			switch (cs[i]) {
			case 't':
				buf.append("\t");
				start += 2;
				break;
			case 'n':
				buf.append("\n");
				start += 2;
				break;
			case 'r':
				buf.append("\r");
				start += 2;
				break;
			case 'f':
				buf.append("\f");
				start += 2;
				break;
			case 'b':
				buf.append("\b");
				start += 2;
				break;
			default:
				buf.append(cs[i]);
				start += 2;
				break;
			}
		}

		buf.append(cs, start, cs.length - start);
		return buf.toString();
	}

	// returns -1 if the char can not be found
	int findKeyChar(char tbf, int start) {
		// A match counts only after an even number of consecutive backslashes. A quote after one
		// backslash is skipped; a quote after two is returned, since those backslashes pair with
		// each other.
		for (; start < jsonStr.length; start++) {
			if (jsonStr[start] == tbf) {
				int x = 0;
				// x stops at start, so the look-back never reads before index 0.
				for (; x < start; x++) {
					if (jsonStr[start - x - 1] == rsolidus) {
						continue;
					}
					break;
				}

				if (x % 2 == 0) {
					return start;
				}

			}
		}

		return -1;
	}

	int skipSpace(int start) {

		while (start < jsonStr.length && ((jsonStr[start] == spaceChars[0]) || (jsonStr[start] == spaceChars[1])
				|| (jsonStr[start] == spaceChars[2]) || (jsonStr[start] == spaceChars[3]))) {
			start++;
		}
		// Equals jsonStr.length when only whitespace remains, which callers treat as an early end.
		return start;
	}

}
