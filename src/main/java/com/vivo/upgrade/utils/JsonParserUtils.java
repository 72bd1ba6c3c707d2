package com.vivo.upgrade.utils;

import org.json.JSONObject;

public class JsonParserUtils {

    /** The key's value, or 0 where the key is absent. */
    public static int getInt(String name, JSONObject json) {
        return json.optInt(name);
    }

    /** The key's value, or null where the key is absent. */
    public static String getRawString(String name, JSONObject json) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
