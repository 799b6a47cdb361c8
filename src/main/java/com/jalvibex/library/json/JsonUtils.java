package com.jalvibex.library.json;

import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json trees and plain Java collections in both directions, and builds
 * JsonEntity objects through caller-supplied factories. Inbound, toMap picks toPlainMap or
 * arrayToMap, and toPlainMap, toList and unwrap call each other so nested objects become HashMaps
 * and nested arrays become ArrayLists. Outbound, toJsonObject hands off to mapToJson and wrap,
 * which recurse into maps, pass through values isJsonValue accepts and turn anything else into
 * text with valueToString. The fromJson family logs failures and returns null instead of throwing.
 * The only shared state is the SCALAR_TYPES set, which is filled once at class load and then only
 * read.
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();
    /**
     * Boxed number, boolean and character classes whose toString output valueToString lowercases,
     * so Boolean.TRUE gives "true" and Double 1e10 gives "1.0e10".
     */
    private static final Set<Class<?>> SCALAR_TYPES = createScalarTypes();

    /**
     *  Converts JSON object (or JSON array of key-value pairs) to Map object <key, value>
     *
     * @param jsonObject JSON object to be converted
     * @param <V> Type of objects that should be saved in output collection
     * @return map of objects
     * @throws JSONException
     */
    public static <V> HashMap<String, V> toMap(Object jsonObject) throws JSONException {
        // Any input that is neither a JSONObject nor a JSONArray, null included, gives null.
        if (jsonObject instanceof JSONObject) {
            return toPlainMap((JSONObject)jsonObject);
        }
        else if (jsonObject instanceof JSONArray) {
            return arrayToMap((JSONArray)jsonObject);
        }

        return null;
    }

    /**
     * Converts JSON array to object collection. Nested JSON objects converted to maps.
     *
     * @param array JSON array to be converted
     * @return collection of objects.
     * @throws JSONException
     */
    private static ArrayList<Object> toList(JSONArray array) throws JSONException {
        // Each element goes through unwrap, so element order is kept and nested containers are
        // converted recursively.
        final int length = array.length();

        final ArrayList<Object> result = new ArrayList<Object>();
        for(int i = 0; i < length; ++i) {
            result.add(unwrap(array.get(i)));
        }

        return result;
    }

    /**
     * Converts JSON object to plain Map object <key, value>
     * @param object JSON object to be converted
     * @return map of objects
     * @throws JSONException
     */
    private static <V> HashMap<String, V> toPlainMap(JSONObject object) throws JSONException {
        // The map is presized to the key count. JSON nulls are stored as Java null, so containsKey
        // is true while get returns null. The casts to V are unchecked, so a type mismatch only
        // shows up where the caller reads the value.
        final HashMap<String, V> result = new HashMap<String, V>(object.length());
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (object.isNull(key)) {
                result.put(key, null);
            } else {
                final Object value = object.get(key);
                if (value instanceof JSONArray) {
                    result.put(key, (V)toList((JSONArray)value));
                } else if (value instanceof JSONObject) {
                    result.put(key, (V)toPlainMap((JSONObject)value));
                } else {
                    result.put(key, (V)value);
                }
            }
        }

        return result;
    }

    /**
     * Each element must itself be an array of the form [key, value]. For example,
     * [["a",1],["b",2]] gives {a=1, b=2}. Items past index 1 are ignored, a repeated key keeps the
     * later value, and values are not unwrapped.
     */
    private static <V> HashMap<String, V> arrayToMap(JSONArray object)
        throws JSONException {
        final HashMap<String, V> result = new HashMap<String, V>(object.length());

        for (int i = 0; i < object.length(); ++i) {
            // Throws JSONException when an element is not an array, which aborts the whole
            // conversion.
            final JSONArray tuple = object.getJSONArray(i);
            result.put(tuple.getString(0), (V)tuple.get(1));
        }

        return result;
    }

    /**
     * Returns string presentation of the JSON object
     * @param object JSON object
     * @return string presentation of the JSON object
     */
    public static String toJsonString(JSONObject object) {
        return object.toString();
    }

    /**
     * Keeps list order. Each entity serializes itself, so the shape of the output comes from its
     * toJsonObject.
     */
    public static JSONArray toJsonArray(List<? extends JsonEntity> list) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < list.size(); ++i) {
                 array.put(list.get(i).toJsonObject());
        }

        return array;
    }

    /**
     * Order is preserved. A failing element throws JSONException and no partial list is returned.
     */
    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            result.add(array.getString(i));
        }

        return result;
    }

    /**
     * Converts separate JSON values to plain objects: array to List, object to Map.
     * Serializable values are returned as is, other values become null.
     * @param o value to be converted
     * @return unwrapped object
     * @throws JSONException
     */
    public static Object unwrap(Object o) throws JSONException {
        if(o == null) {
            return null;
        }

        // This check runs before the container checks, so any Serializable value, such as String
        // or Integer, is returned unchanged.
        if (o instanceof Serializable) {
            return o;
        }

        if (o instanceof JSONArray) {
            return toList((JSONArray)o);
        } else if (o instanceof JSONObject) {
            return toPlainMap((JSONObject)o);
        }

        // Values that are neither Serializable nor JSON containers are dropped as null.
        return null;
    }

    /**
     * Creates new object from JSON string
     * @param input string containing JSON tree
     * @return new object of type T or null
     */
    public static <T extends JsonEntity> T fromJson(String input,
                                                              JsonEntityFactory<T> factory) {
        if (input == null) {
            return null;
        }

        // Errors from parsing and from the factory are both logged together with the raw input. A
        // null result therefore means null input, bad JSON, a factory failure or a factory that
        // returned null.
        try {
            return factory.create(new JSONObject(input));
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + input, e);
            return null;
        }
    }

    public static <T extends JsonEntity> ArrayList<T> fromJsonList(String input,
                                                                             JsonEntityFactory<T> factory) {
        if (input == null) {
            return null;
        }

        try {
            // The input must have a top-level JSON array. Per-element handling is left to
            // fromJsonArray.
            return fromJsonArray(new JSONArray(input), factory);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + input, e);
            return null;
        }
    }

    public static <T extends JsonEntity> ArrayList<T> fromJsonArray(JSONArray array,
                                                                              JsonEntityFactory<T> factory) {
        if (array == null) {
            return null;
        }

        try {
            // Entities for which the factory returns null are skipped, so the list can be shorter
            // than the array. An element that is not an object aborts the whole list with null
            // rather than returning part of it.
            final ArrayList<T> result = new ArrayList<T>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject object = array.getJSONObject(i);
                final T entity = factory.create(object);
                if (entity != null) {
                    result.add(entity);
                }
            }

            return result;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + array.toString(), e);
            return null;
        }
    }

    public static JSONObject toJsonObject(Map<String, ? extends Object> map)
        throws JSONException {

        return mapToJson(map);
    }

    private static JSONObject mapToJson(Map<?, ?> map) throws JSONException {
        if (map == null) {
            return null;
        }
        final JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries whose key is not a String, null keys included, are left out without notice.
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            result.put(entry.getKey() == null ? JSONObject.NULL.toString() : (String)entry.getKey(),
                    wrap(entry.getValue()));
        }
        return result;
    }

    /**
     * Converts separate values to JSON representation
     * @param o value to be converted
     * @return JSON wrapped objects
     * @throws JSONException
     */
    public static Object wrap(Object o) throws JSONException {
        if (o == null) {
            // Mapping null to JSONObject.NULL keeps the key present in the output object instead
            // of removing it.
            return JSONObject.NULL;
        }
        if (o instanceof Map) {
            return mapToJson((Map<?,?>)o);
        }

        // Values that are not JSON values are flattened to text rather than converted to
        // structure. For example, the list [1, "a"] becomes the string [1, "a"], not a JSONArray.
        if (!isJsonValue(o)) {
            return valueToString(o, false);
        }
        
        return o;
    }

    public static String valueToString(Object value, boolean putQuotes) {
        // Null input gives null. Nested elements call this with putQuotes set to true, so strings
        // inside containers are quoted while a top-level string is not.
        if (value == null) return null;

        StringBuilder buffer = new StringBuilder();

        Class valueClass = value.getClass();

        if (valueClass.isPrimitive() || SCALAR_TYPES.contains(valueClass)) {
            buffer.append(value.toString().toLowerCase());
        }
        else if (valueClass == String.class) {
            buffer.append(putQuotes ? "\"" + value.toString() + "\"" : value.toString());
        }
        else if (valueClass.isArray()) {
            // Reflection handles primitive arrays as well, so int[]{1,2} gives "[1, 2]".
            int index = 0;
            buffer.append("[");
            for (index = 0; index < Array.getLength(value); index++) {
                if (index > 0) buffer.append(", ");
                buffer.append(valueToString(Array.get(value, index), true));
            }
            buffer.append("]");
        }
        else if (value instanceof List) {
            List list = (List)value;
            buffer.append("[");
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) buffer.append(", ");
                buffer.append(valueToString(list.get(index), true));
            }
            buffer.append("]");
        }
        else if (value instanceof Map) {
            // Keys are always quoted using their toString, and values are rendered recursively.
            // For example, {k=true} gives {"k": true}.
            Map dictionary = (Map)value;
            buffer.append("{");

            int index = 0;
            for (Map.Entry e: (Set<Map.Entry>)dictionary.entrySet()) {
                if (index > 0) buffer.append(", ");
                buffer.append("\"" + e.getKey() + "\": " + valueToString(e.getValue(), true));
                index++;
            }

            buffer.append("}");
        }
        else if (value instanceof Dictionary) {
            buffer.append("{");
            int index = 0;
            Dictionary dictionary = (Dictionary)value;
            Enumeration e = dictionary.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                if (index > 0) buffer.append(", ");

                buffer.append("\"" + key + "\": " + valueToString(dictionary.get(key), true));
                index++;
            }

            buffer.append("}");
        }
        else {
            // Any other object falls back to its toString, and it is quoted only when nested.
            buffer.append(putQuotes ? "\"" + value.toString() + "\"" : value.toString());
        }
        return buffer.toString();
    }
    /**
     * Checks if object may be converted to JSON without wrapping
     * @param o object to be checked
     * @return true, if object may be converted to JSON without wrapping
     */
    public static boolean isJsonValue(Object o) {
        // Compares exact classes, so subclasses, Short, Byte, Character, BigDecimal, lists and
        // arrays all fail and get stringified by wrap. The argument must not be null, and wrap
        // checks for null before calling this.
        final Class<?> clz = o.getClass();

        return      o == JSONObject.NULL ||
                    clz == JSONObject.class ||
                    clz == JSONArray.class ||
                    clz == String.class ||
                    clz == Boolean.class ||
                    clz == Integer.class ||
                    clz == Long.class ||
                    clz == Double.class ||
                    clz == Float.class;
    }

    /**
     * Wraps the value in a one-element array, serializes it and subtracts the two brackets. For
     * example, "ab" serializes as ["ab"], whose 6 characters give 4 including the quotes. A
     * JSONException gives 0.
     */
    public static int jsonLength(Object json) {
        int result = 0;
        try {
            JSONArray tmp = new JSONArray();
            tmp.put(0, json);
            String s = tmp.toString();
            result = s.length() - 2;
        } catch (JSONException ignore) {
        }

        return result;
    }

    /**
     * String is not included here because valueToString handles it in its own branch, so it is not
     * lowercased.
     */
    private static Set<Class<?>> createScalarTypes() {
        Set<Class<?>> scalarTypes = new HashSet<Class<?>>();

        scalarTypes.add(Boolean.class);
        scalarTypes.add(Character.class);

        scalarTypes.add(Byte.class);
        scalarTypes.add(Short.class);
        scalarTypes.add(Integer.class);
        scalarTypes.add(Long.class);
        scalarTypes.add(Float.class);
        scalarTypes.add(Double.class);

        return scalarTypes;
    }

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private JsonUtils() {
    }
}
