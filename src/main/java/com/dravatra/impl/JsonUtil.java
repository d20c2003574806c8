/*
 * Converts between JSON text and plain Java values. toJson writes a map as a JSON object. parse
 * reads an object into HashMaps, ArrayLists and boxed values, so callers need no org.json types.
 */
package com.dravatra.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtil {
    private JsonUtil() {}

    public static String toJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /** Text that is no JSON object gives an empty map. */
    public static HashMap<String, Object> parse(String text) {
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException error) {
            // Malformed text or a top-level array gives an empty map, which callers cannot tell
            // apart from {}.
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.opt(key)));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            // Array elements go through plain one by one, so objects nested inside arrays also
            // become maps.
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null, so a key whose value is JSON null stays in the map
        // with a null value.
        return value == JSONObject.NULL ? null : value;
    }
}
