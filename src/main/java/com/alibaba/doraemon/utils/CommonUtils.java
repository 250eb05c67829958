/*
 * Parses a JSON text with fastjson and returns its top-level members as strings. A parse error is
 * logged and yields an empty map.
 */
package com.alibaba.doraemon.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

    /**
     * The members of a JSON object as strings; empty (never null) when json is not an object.
     */
    public static Map<String, String> json2Map(String json) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = JSON.parseObject(json);
            if (object != null) {
                for (Map.Entry<String, Object> e : object.entrySet()) {
                    // Values are turned to text with String.valueOf, while a JSON null stays a
                    // null map value rather than the text "null".
                    map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        } catch (JSONException e) {
            Log.w("CommonUtils", "not a JSON object: " + json, e);
        }
        return map;
    }
}
