/*
 * Converts JSON text into plain Java values and serialises Java values back into JSON text. For
 * parsing, the parser's tree is walked by getObject, which recurses through it: objects become
 * TreeMaps filled by addObject, arrays become ArrayLists, numbers become Long or Double, and
 * strings and booleans become their Java types. For serialising, toJson(Object, boolean)
 * dispatches on the runtime type to the array, list, map and string overloads, and each of those
 * recurses back into it for nested values. The protected getters read typed values from a
 * string-to-string map, turning a missing or empty entry into zero or false.
 */
package br.com.dorrenex.api.utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtils {

	/**
	 * Converte um json para um objeto, mapa ou lista.
	 * @param json
	 * @return Object ou NULL em caso de exceção
	 */
	public static final Object jsonToObject(final String json) {
		
		return jsonToObject(json, false);
		
	}

	/**
	 * Converte um json para um objeto, mapa ou lista.
	 * @param json
	 * @param caseInsensitive
	 * @return Object ou NULL em caso de exceção
	 */
	public static final Object jsonToObject(final String json, boolean caseInsensitive) {
			
		try {
			// Json.parse throws on malformed or null input, and every exception ends in the catch
			// below, so a null result can mean either a JSON null or a failure.
			JsonValue parse = Json.parse(json);

			return getObject(parse, caseInsensitive);

		} catch (Exception e) {
			
			e.printStackTrace();
			
			return null;
				
		}
			
	}

	/**
	 * Converte um json para um mapa.
	 * @param json
	 * @param map Destino
	 * @return True em caso de sucesso.
	 */
	public static final boolean jsonToMap(final String json, Map<String, Object> map) {
		
		return jsonToMap(json, map, false);
		
	}

	/**
	 * Converte um json para um mapa.
	 * @param json
	 * @param map Destino
	 * @param caseInsensitive Define se a chave é case insensitive (chave "Nome" e "nome" são a mesma chave)
	 * @return True em caso de sucesso.
	 */
	public static final boolean jsonToMap(final String json, Map<String, Object> map, boolean caseInsensitive) {

		try {
			JsonValue parse = Json.parse(json);
			
			// A top-level array or scalar is rejected with false, and the destination map is left
			// untouched.
			if (!parse.isObject()) {
				return false;
			}
			
			// The caseInsensitive flag only chooses the TreeMap kind for nested objects; key
			// handling at this level depends on the map the caller passes in.
			return addObject(parse, map, caseInsensitive);

		} catch (Exception e) {
			// On failure the destination map gets the raw text under _JSON and the exception
			// message under ERROR.
			map.put("_JSON", json);
			map.put("ERROR", e.getMessage());		
			e.printStackTrace();
			return false;
		}

	}


	private static final Object getObject(JsonValue json, boolean caseInsensitive) {

		// JSON null and any unrecognised kind both come back as Java null, so {"a":null} yields
		// key a with a null value.
		if (json.isNull()) {
			return null;
		}
		
		if (json.isNumber()) {
			try {
				
				// asLong parses the literal as a whole long, so 3 becomes Long 3. Literals such as
				// 1.5, 1e3 or a value beyond the long range throw here and are read as Double
				// instead (1.5, 1000.0).
				return json.asLong();
				
			} catch(Exception e) {
				
				return json.asDouble();
				
			}
		}

		if (json.isString()) {
			return json.asString();
		}		

		if (json.isObject()) {
			
			// Keys always come out sorted. With CASE_INSENSITIVE_ORDER, "Nome" and "nome" collide:
			// the later member's value replaces the earlier one, while the first-seen spelling of
			// the key is kept.
			TreeMap<String, Object> map = (caseInsensitive ? new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<String, Object>());
			
			addObject(json, map, caseInsensitive);
			
			return map;
			
		}

		
		if (json.isArray()) {

			List<Object> array = new ArrayList<Object>();
			
			Iterator<JsonValue> it = json.asArray().iterator();
			
			while (it.hasNext()) {
				
				// Elements are converted with the same flag, so case handling reaches maps nested
				// at any depth.
				array.add(getObject(it.next(), caseInsensitive));
				
			}
			
			return array;

		}
		
		if (json.isBoolean()) {
			return json.asBoolean();
		}

		return null;
	
	}


	private static final boolean addObject(JsonValue json, Map<String, Object> map, boolean caseInsensitive) {
		
		JsonObject asObject = json.asObject();
			
		Iterator<JsonObject.Member> it = asObject.iterator();
			
		while (it.hasNext()) {
			
			JsonObject.Member node = it.next();
				
			// A repeated name overwrites the earlier value, and the map's comparator decides what
			// counts as repeated.
			map.put(node.getName(), getObject(node.getValue(), caseInsensitive));

		}
		
		// Always true; failures surface only as exceptions caught by the callers' try blocks.
		return true;

	}		
	
	
	protected static String toJson(final List<?> numerosIds, boolean encodeUtf8) {
		
		StringBuilder str = new StringBuilder();
		
		str.append("[");
		
		// Null elements are dropped rather than written as null, so [1, null, 2] serialises as [1,
		// 2].
		Iterator<?> it = numerosIds.iterator();
		
		while (it.hasNext()) {
			
			Object id = it.next();
			
			if (id == null) {
				
				continue;
				
			}
			
			// A length above 1 means something already follows the opening bracket, so separators
			// go only between emitted elements and skipped nulls leave no stray comma.
			if (str.length() > 1) {
				str.append(", ");
			}
			
			str.append(toJson(id, encodeUtf8));
			
		}
		
		str.append("]");
		
		return str.toString();
		
	}
	
	/**
	 * Reached for any Object[], String[] included, because toJson(Object) tests for Object[]
	 * before anything else; nulls are skipped as for lists.
	 */
	private static String toJson(final Object[] ids, boolean encodeUtf8) {
		
		StringBuilder str = new StringBuilder();
		
		str.append("[");
		
		for (Object id : ids) {
			
			if (id == null) {
				
				continue;
				
			}
			
			if (str.length() > 1) {
				str.append(", ");
			}

			str.append(toJson(id, encodeUtf8));
			
		}
		
		str.append("]");
		
		return str.toString();
		
	}
	
	/**
	 * Unlike the other array forms, this one keeps nulls: each goes through toJson(Object) and is
	 * written as null. It is only reached by a direct call.
	 */
	protected static String toJson(final String[] ids, boolean encodeUtf8) {
		
		StringBuilder str = new StringBuilder();
		
		str.append("[");
		
		for (String id : ids) {
			
			if (str.length() > 1) {
				str.append(", ");
			}  

			str.append(toJson((Object) id, encodeUtf8));
			
		}
		
		str.append("]");
		
		return str.toString();
		
	}
	
	/**
	 * Keys are always quoted via String.valueOf, so key 5 becomes "5" and a null key becomes
	 * "null". Values recurse through toJson(Object), and entries follow the map's own iteration
	 * order.
	 */
	private static String toJson(final Map<Object, Object> map, boolean encodeUtf8) {
		
		StringBuilder str = new StringBuilder();
		
		str.append("{");
		
		Set<Object> keys = map.keySet();
		
		Iterator<Object> it = keys.iterator();
		
		while (it.hasNext()) {

			if (str.length() > 1) {
				str.append(", ");
			}

			Object key = it.next();
			
			Object value = map.get(key);
			
			String valueAsString = toJson(value, encodeUtf8);
			
			str.append(toJson(String.valueOf(key), encodeUtf8));
			str.append(": ");
			str.append(valueAsString);

			
		}
		
		str.append("}");

		return str.toString();
		
	}
	
	/**
	 * Convert object to JString - For a null value, "null" is returned.
	 * @param value
	 * @return Json
	 */
	public static String toJson(final Object value) {
		
		return toJson(value, false);
		
	}
		
	/**
	 * Convert object to JString - For a null value, "null" is returned.
	 * @param value
	 * @param encodeUtf8 Escapes characters outside the printable ASCII range as \\uXXXX
	 * @return Json
	 */
	public static String toJson(final Object value, boolean encodeUtf8) {
		
		if (value == null) {
			
			return "null";
			
		} else if (value instanceof Integer) {
			// Every number branch writes the toString form unquoted; for example, Integer 7 gives
			// 7 and BigDecimal 1.50 gives 1.50.
			return String.valueOf(value);
		} else if (value instanceof Long) {
			return String.valueOf(value);
		} else if (value instanceof Double) {
			return String.valueOf(value);
		} else if (value instanceof BigDecimal) {
			return String.valueOf(value);
		} else if (value instanceof Number) {
			return String.valueOf(value);
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "true" : "false";
		} else if (value instanceof Object[]) {
			return toJson((Object[]) value, encodeUtf8);
		} else if (value instanceof List<?>) {
			return toJson((List<?>) value, encodeUtf8);
		} else if (value instanceof Map<?, ?>) {

			// Warning Unchecked Types
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) value;
			
			return toJson(map, encodeUtf8);
			
		}
		

		// Anything else, such as String, Character or Date, is written as its toString text inside
		// quotes.
		return toJson(String.valueOf(value), encodeUtf8);
		
	}
	
	private static final String toJson(final String valor, boolean encodeUtf8) {

		// Escapa os caracteres especiais do json
		String json = valor;
		// Backslash is replaced first so that the backslashes added by the later replacements are
		// not doubled again; a tab therefore ends up as \t, not \\t.
		json = StrUtils.replaceAllNN(json, "\\", "\\\\");
		json = StrUtils.replaceAllNN(json, "\n", "\\n");
		json = StrUtils.replaceAllNN(json, "\r", "\\r");
		json = StrUtils.replaceAllNN(json, "\t", "\\t");
		json = StrUtils.replaceAllNN(json, "\f", "\\f");
		json = StrUtils.replaceAllNN(json, "\b", "\\b");
		json = StrUtils.replaceAllNN(json, "\"", "\\\"");
		
		if (encodeUtf8) {
			
			StringBuilder newString = new StringBuilder();

			newString.append("\"");
			
			char[] chars = json.toCharArray();
			
			for (char ch : chars) {
				
				if (ch < ' ' || ch > 127) {
					newString.append("\\u").append(String.format("%04x", (int) ch));
				} else {
					newString.append(ch);
				}

			}

			newString.append("\"");

			return newString.toString();
			
		}
		
		// Without encodeUtf8, the control characters left are escaped and the others copied as they are.
		StringBuilder newString = new StringBuilder();
		newString.append("\"");
		for (char ch : json.toCharArray()) {
			if (ch < ' ') {
				newString.append("\\u").append(String.format("%04x", (int) ch));
			} else {
				newString.append(ch);
			}
		}
		newString.append("\"");
		
		return newString.toString();
		
	}
	
	
	protected static int getInteger(final Map<String, String> map, final String key) {

		// The narrowing cast keeps only the low 32 bits of the long, so a value beyond int range
		// wraps instead of failing.
		return (int) getLong(map, key);
		
	}
	
	protected static long getLong(final Map<String, String> map, final String key) {

		String value = getString(map, key);
		
		// A missing or empty entry gives 0; other non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if (StrUtils.isNullOrEmpty(value)) {
			return 0;
		} else {
			return Long.parseLong(value);
		}
		
	}
	
	protected static boolean getBoolean(final Map<String, String> map, final String key) {
		
		String value = getString(map, key);

		// Only "1", "true", "t", "S" or "V" count as true, with letters compared ignoring case;
		// null, empty and any other text give false.
		return (
			!(StrUtils.isNullOrEmpty(value)) &&
			(
				value.equals("1") ||
				value.equalsIgnoreCase("true") ||
				value.equalsIgnoreCase("t") ||
				value.equalsIgnoreCase("S") ||
				value.equalsIgnoreCase("V")
			)
		);
		
	}
	
	protected static Date getDate(final Map<String, String> map, final String key) {
		
		return DateUtils.getDate(getString(map, key));
		
	}
	
	protected static String getString(final Map<String, String> map, final String key) {

		return map.get(key);
		
	}

	protected static Double getDouble(final Map<String, String> map, final String key) {

		String string = map.get(key);
		
		// A missing or empty entry gives 0.0; otherwise Double.valueOf throws
		// NumberFormatException on non-numeric text.
		if (StrUtils.isNullOrEmpty(string)) {
			return new Double(0);
		} else {

			return Double.valueOf(string);
			
		}
		
	}
	
	protected static Map<String, Object> getMap(final Map<String, String> map, final String key) {

		String json = map.get(key);
		
		// A case-sensitive TreeMap, so lookups into the result need the exact key case.
		Map<String, Object> jsonMap = new TreeMap<String, Object>();
		
		// Returns null for a missing entry, invalid JSON or non-object JSON; the error keys that
		// jsonToMap writes on failure are discarded along with this map.
		if (!JsonUtils.jsonToMap(json, jsonMap)) {
			return null;
		}
		
		return jsonMap;
		
	}
	
	@SuppressWarnings("unused")
	private static String JSONgetString(final String json, final String key) {

		Pattern pattern = Pattern.compile("\"" + key + "\":\"(.+?)\"");

		Matcher matcher = pattern.matcher(json);

		if (matcher.find()) {
			
			return matcher.group(1);
		}

		return null;
		
	}
	
}
