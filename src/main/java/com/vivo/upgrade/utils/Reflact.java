package com.vivo.upgrade.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class Reflact {

    /** The id of a resource of the app's own package, 0 where there is none. */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** android.os.SystemProperties.get(key, def), or def where the call fails. */
    public static String getSystemProperties(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isRom20() {
        return getSystemProperties("ro.vivo.rom.version", "").contains("2.0");
    }
}
