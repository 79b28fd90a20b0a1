/*
 * Checks JsonUtils' parsing into maps and lists, its case-insensitive key mode and its failure
 * handling. It also covers serialisation, with and without ASCII escaping.
 */
package br.com.dorrenex.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

	@Test
	void jsonToObjectAndMap() {
		String json = "{\"b\": [1, 2.5, true, null, \"x\\n\\\"y\\\"\"], \"a\": {\"Nome\": \"d\"}}";
		Map<?, ?> map = (Map<?, ?>) JsonUtils.jsonToObject(json);
		// Integers come back as Long, decimals as Double, and string escapes are decoded.
		assertEquals(Arrays.asList(1L, 2.5, true, null, "x\n\"y\""), map.get("b"));
		assertEquals("d", ((Map<?, ?>) map.get("a")).get("Nome"));
		assertNull(((Map<?, ?>) map.get("a")).get("NOME"));
		// With true, keys differing only in case merge, the later value wins, and lookups ignore
		// case.
		Map<?, ?> insensitive = (Map<?, ?>) JsonUtils.jsonToObject("{\"Nome\": 1, \"nome\": 2}", true);
		assertEquals(1, insensitive.size());
		assertEquals(2L, insensitive.get("NOME"));
		assertEquals(Arrays.asList("a", 7L), JsonUtils.jsonToObject("[\"a\", 7]"));

		Map<String, Object> target = new TreeMap<>();
		// jsonToMap copies a top-level object into the target and returns false for an array.
		assertTrue(JsonUtils.jsonToMap(json, target));
		assertEquals(map, target);
		assertFalse(JsonUtils.jsonToMap("[1]", new TreeMap<>()));
	}

	@Test
	void brokenJson() {
		// Truncated input gives null, not an exception.
		assertNull(JsonUtils.jsonToObject("{\"a\": "));
		Map<String, Object> target = new TreeMap<>();
		assertFalse(JsonUtils.jsonToMap("{\"a\" 1}", target));
		// On failure the raw text is stored under "_JSON", with an "ERROR" entry beside it.
		assertEquals("{\"a\" 1}", target.get("_JSON"));
		assertTrue(target.containsKey("ERROR"));
	}

	@Test
	void toJson() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("texto", "a\\b\n\"c\"\t");
		map.put("lista", Arrays.asList(1, null, 2.5, false));
		map.put("vazio", null);
		map.put("mapa", new TreeMap<>(Map.of("x", 10L)));
		String json = JsonUtils.toJson(map);
		// Insertion order is kept; nulls inside a list are dropped, but a null map value stays.
		assertEquals("{\"texto\": \"a\\\\b\\n\\\"c\\\"\\t\", \"lista\": [1, 2.5, false], \"vazio\": null, \"mapa\": {\"x\": 10}}", json);
		assertEquals(map.get("texto"), ((Map<?, ?>) JsonUtils.jsonToObject(json)).get("texto"));
		assertEquals("\"a\u00e7\u00e3o\"", JsonUtils.toJson("ação"));
		assertEquals("\"a\\u00e7\\u00e3o\"", JsonUtils.toJson("ação", true));
		// A String array keeps its nulls, while an Object array drops them as lists do.
		assertEquals("[\"\\u00e9\", null]", JsonUtils.toJson(new String[] { "é", null }, true));
		assertEquals("[\"\\u00e9\"]", JsonUtils.toJson(new Object[] { "é", null }, true));
		List<Object> nested = Arrays.asList(Arrays.asList("é"));
		assertEquals("[[\"\\u00e9\"]]", JsonUtils.toJson(nested, true));
	}
}
