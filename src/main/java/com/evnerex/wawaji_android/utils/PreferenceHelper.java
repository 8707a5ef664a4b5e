/*
 * Wraps one process-wide EncryptedPreferences store behind static getters and setters. Every
 * method first calls initPrefs, which builds the store and its editor once from the first context
 * it sees, using a password from DeviceUtils; later contexts are ignored. Reads fall back to an
 * empty string or null. A missing or unparsable current_user_info entry logs the user out through
 * MainActivity.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;

import com.evnerex.wawaji_android.activities.MainActivity;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
    private static EncryptedPreferences prefs;
    private static EncryptedPreferences.EncryptedEditor prefsEditor;

    /**
     * Both fields are set together here, so prefsEditor is non-null whenever prefs is.
     */
    private static void initPrefs(Context ctx) {
        if (prefs == null) {
            prefs = new EncryptedPreferences.Builder(ctx)
                    .withEncryptionPassword(DeviceUtils.getEncryptionPassword(ctx))
                    .build();
            prefsEditor = prefs.edit();
        }
    }

    public static String getString(Context ctx, String key) {
        initPrefs(ctx);
        // A missing key gives an empty string, which callers such as CrashHandler treat as unset.
        if (!prefs.contains(key)) {
            return "";
        }
        String content;
        try {
            content = prefs.getString(key, "");
        } catch (ClassCastException e) {
            content = prefs.getBoolean(key, false) + "";
        }

        return content;
    }

    public static JSONObject getJson(Context ctx, String key) {
        initPrefs(ctx);
        String txt = getString(ctx, key);

        if (txt.length() > 0) {
            try {
                return new JSONObject(txt);
            } catch (JSONException e) {
                // Unparsable stored user info logs the user out before null is returned.
                if ("current_user_info".equals(key)) {
                    MainActivity.logout();
                }
                return null;
            }
        } else {
            // A missing or empty user info entry also logs the user out.
            if ("current_user_info".equals(key)) {
                MainActivity.logout();
            }
            return null;
        }
    }

    public static void putJson(Context ctx, String key, JSONObject val) {
        // Stores the JSON as text, which getJson parses back into an object.
        putString(ctx, key, val.toString());
    }

    public static void putString(Context ctx, String key, String val) {
        initPrefs(ctx);
        prefsEditor.putString(key, val);
        prefsEditor.apply();
    }

    public static void putBoolean(Context ctx, String key, Boolean val) {
        initPrefs(ctx);
        prefsEditor.putBoolean(key, val);
        prefsEditor.apply();
    }

    public static void putInt(Context ctx, String key, Integer val) {
        initPrefs(ctx);
        prefsEditor.putInt(key, val);
        prefsEditor.apply();
    }

    public static void remove(Context ctx, String key) {
        initPrefs(ctx);
        prefsEditor.remove(key);
        prefsEditor.apply();
    }
}
