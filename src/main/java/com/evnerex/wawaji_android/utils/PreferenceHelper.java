package com.evnerex.wawaji_android.utils;

import android.content.Context;

import com.evnerex.wawaji_android.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
    /**
     * Built once on first use with the first context passed; later contexts are ignored.
     */
    private static com.pddstudio.preferences.encrypted.a_2 prefs;
    private static com.pddstudio.preferences.encrypted.a_2.b_2 prefsEditor;

    private static void initPrefs(Context ctx) {
        if (prefs == null) {
            prefs = new com.pddstudio.preferences.encrypted.a_2.a_3(ctx)
                    .a(DeviceUtils.getEncryptionPassword(ctx))
                    .a();
            prefsEditor = prefs.a();
        }
    }

    public static String getString(Context ctx, String key) {
        initPrefs(ctx);
        // Callers get "" rather than null here, so an empty string is the only no-value signal.
        if (!prefs.a(key)) {
            return "";
        }
        String content;
        try {
            content = prefs.a(key, "");
        } catch (ClassCastException e) {
            content = prefs.a(key, false) + "";
        }

        return content;
    }

    /**
     * Empty or unparseable text returns null; for current_user_info it also calls
     * MainActivity.logout().
     */
    public static JSONObject getJson(Context ctx, String key) {
        initPrefs(ctx);
        String txt = getString(ctx, key);

        if (txt.length() > 0) {
            try {
                return new JSONObject(txt);
            } catch (JSONException e) {
                if ("current_user_info".equals(key)) {
                    MainActivity.logout();
                }
                return null;
            }
        } else {
            if ("current_user_info".equals(key)) {
                MainActivity.logout();
            }
            return null;
        }
    }

    /**
     * val must be non-null; it is stored as its toString() text.
     */
    public static void putJson(Context ctx, String key, JSONObject val) {
        putString(ctx, key, val.toString());
    }

    public static void putString(Context ctx, String key, String val) {
        initPrefs(ctx);
        prefsEditor.a(key, val);
        prefsEditor.a();
    }

    public static void putBoolean(Context ctx, String key, Boolean val) {
        initPrefs(ctx);
        prefsEditor.a(key, val);
        prefsEditor.a();
    }

    public static void putInt(Context ctx, String key, Integer val) {
        initPrefs(ctx);
        prefsEditor.a(key, val);
        prefsEditor.a();
    }

    public static void remove(Context ctx, String key) {
        initPrefs(ctx);
        prefsEditor.a(key);
        prefsEditor.a();
    }
}
