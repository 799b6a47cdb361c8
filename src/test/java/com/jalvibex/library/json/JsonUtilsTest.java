/*
 * Checks JsonUtils, which converts between org.json values and plain Java maps, lists and strings,
 * and between JSON text and JsonEntity objects built by a JsonEntityFactory. The tests cover
 * nested round trips, null and malformed input, and the text form from valueToString. They also
 * cover the helpers isJsonValue and jsonLength.
 */
package com.jalvibex.library.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /**
     * The smallest JsonEntity, with one field, so that parsing and serializing entities can be
     * checked by name.
     */
    static class Item implements JsonEntity {
        final String name;

        Item(String name) {
            this.name = name;
        }

        @Override
        public JSONObject toJsonObject() {
            try {
                return new JSONObject().put("name", name);
            } catch (Exception e) {
                // JSONObject.put declares a checked JSONException, so it is rethrown unchecked to
                // fit toJsonObject's signature.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null for an object without "name". fromJsonList drops such results: three objects
     * in, two items out.
     */
    private static final JsonEntityFactory<Item> FACTORY =
            object -> object.has("name") ? new Item(object.getString("name")) : null;

    @Test
    public void nestedMapsAndListsRoundTrip() throws Exception {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("n", 1);
        Map<String, Object> outer = new LinkedHashMap<>();
        outer.put("inner", inner);
        // A null map value becomes JSONObject.NULL in the JSON. Converting back with toMap keeps
        // the key and gives null again.
        outer.put("none", null);
        outer.put("list", Arrays.asList("a", 1));

        JSONObject json = JsonUtils.toJsonObject(outer);
        assertEquals(JSONObject.NULL, json.get("none"));
        // As this assertion expects, a List value ends up as its text form, a String, not as a
        // JSONArray.
        assertEquals("[\"a\", 1]", json.get("list"));

        // Parsing json.toString() again means toMap works on freshly parsed values, not the
        // objects that were just put in.
        HashMap<String, Object> back = JsonUtils.toMap(new JSONObject(json.toString()));
        assertEquals(1, ((Map<?, ?>) back.get("inner")).get("n"));
        assertTrue(back.containsKey("none"));
        assertNull(back.get("none"));

        // unwrap works recursively: [{"k":[1,2]},"s"] becomes a List holding a Map with k=[1,2],
        // followed by "s".
        Object unwrapped = JsonUtils.unwrap(new JSONArray("[{\"k\":[1,2]}, \"s\"]"));
        assertEquals(Arrays.asList(Map.of("k", Arrays.asList(1, 2)), "s"), unwrapped);
        assertEquals(Arrays.asList("x", "y"), JsonUtils.toStringList(new JSONArray("[\"x\",\"y\"]")));
    }

    @Test
    public void nullsPairArraysAndMalformedInput() throws Exception {
        assertNull(JsonUtils.toMap(null));
        // A value that is neither a JSONObject nor a JSONArray gives null, not an exception.
        assertNull(JsonUtils.toMap("text"));
        assertNull(JsonUtils.unwrap(null));
        // An array of two-element arrays is read as key-value pairs, and a repeated key keeps the
        // later value. Here a=3 and b=2, so the size is 2.
        HashMap<String, Object> pairs = JsonUtils.toMap(new JSONArray("[[\"a\",1],[\"b\",2],[\"a\",3]]"));
        assertEquals(2, pairs.size());
        assertEquals(3, pairs.get("a"));

        assertNull(JsonUtils.fromJson(null, FACTORY));
        // Malformed JSON text yields null rather than an exception.
        assertNull(JsonUtils.fromJson("{broken", FACTORY));
        assertEquals("x", JsonUtils.fromJson("{\"name\":\"x\"}", FACTORY).name);
        List<Item> items = JsonUtils.fromJsonList("[{\"name\":\"a\"},{},{\"name\":\"b\"}]", FACTORY);
        assertEquals(2, items.size());
        // An element that is not an object makes the whole list null instead of being skipped.
        assertNull(JsonUtils.fromJsonList("[1]", FACTORY));
        assertNull(JsonUtils.fromJsonArray(null, FACTORY));
        // Each entity is written through its own toJsonObject, in list order.
        assertEquals("[{\"name\":\"a\"},{\"name\":\"b\"}]", JsonUtils.toJsonArray(items).toString());
    }

    @Test
    public void valueToStringIsJsonValueAndJsonLength() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", true);
        // valueToString puts ": " between a key and its value, as the expected text shows.
        assertEquals("{\"a\": true}", JsonUtils.valueToString(map, false));
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("k", "v");
        // a Dictionary that is not also a Map, as Hashtable is
        Dictionary<String, Object> dictionary = new Dictionary<String, Object>() {
            public int size() { return table.size(); }
            public boolean isEmpty() { return table.isEmpty(); }
            public Enumeration<String> keys() { return table.keys(); }
            public Enumeration<Object> elements() { return table.elements(); }
            public Object get(Object key) { return table.get(key); }
            public Object put(String key, Object value) { return table.put(key, value); }
            public Object remove(Object key) { return table.remove(key); }
        };
        assertEquals("{\"k\": \"v\"}", JsonUtils.valueToString(dictionary, false));
        assertEquals("[1, \"s\"]", JsonUtils.valueToString(new Object[]{1, "s"}, false));
        // A double of 1.0E10 is written in lowercase exponent form, "1.0e10".
        assertEquals("1.0e10", JsonUtils.valueToString(1.0E10, false));
        assertNull(JsonUtils.valueToString(null, true));

        assertTrue(JsonUtils.isJsonValue("s"));
        assertTrue(JsonUtils.isJsonValue(JSONObject.NULL));
        assertFalse(JsonUtils.isJsonValue((short) 1));
        // jsonLength counts the characters of the JSON text: "abc" plus two quotes is 5, and 7 is
        // 1.
        assertEquals(5, JsonUtils.jsonLength("abc"));
        assertEquals(1, JsonUtils.jsonLength(7));
    }
}
