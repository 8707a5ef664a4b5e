/*
 * Stores and reads single values in the private "share_date" preferences file, choosing the typed
 * SharedPreferences call from the runtime class of the value or default.
 */
package com.evnerex.wawaji_android.game.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {


    public static void put(Context context, String key, Object object) {

        // Only String, Integer, Boolean, Float and Long are written; any other type still reaches
        // apply with nothing written, and a null object throws at getClass.
        String type = object.getClass().getSimpleName();

        SharedPreferences sp = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {

            editor.putString(key, (String) object);

        } else if ("Integer".equals(type)) {

            editor.putInt(key, (Integer) object);

        } else if ("Boolean".equals(type)) {

            editor.putBoolean(key, (Boolean) object);

        }else if("Float".equals(type)){
            editor.putFloat(key, (Float) object);
        }else if("Long".equals(type)){
            editor.putLong(key, (Long) object);
        }
        // apply updates the in-memory preferences now and writes to disk in the background.
        editor.apply();

    }

    public static Object get(Context context, String key, Object defaultObj) {

        // The default's class picks the getter, so it must be non-null and match the stored type,
        // e.g. a Long default on a key stored as int makes getLong throw ClassCastException.
        String type = defaultObj.getClass().getSimpleName();

        SharedPreferences sp = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);

        if ("String".equals(type)) {

            return sp.getString(key, (String) defaultObj);

        } else if ("Integer".equals(type)) {

            return sp.getInt(key, (Integer) defaultObj);

        } else if ("Boolean".equals(type)) {

            return sp.getBoolean(key, (Boolean) defaultObj);

        }else if("Float".equals(type)){
            return sp.getFloat(key, (Float) defaultObj);
        }else if("Long".equals(type)){
            return sp.getLong(key, (Long) defaultObj);
        }
        // Any other default type returns null rather than the default itself.
        return null;
    }
}
