// Stands in for the shrunk names of EncryptedPreferences 1.3.0 (com.pddstudio): a_2 wraps EncryptedPreferences,
// a_3 its Builder and b_2 its EncryptedEditor; each a(...) hands on to the real member named beside it.
package com.pddstudio.preferences.encrypted;

import android.content.Context;

public class a_2 {
    private final EncryptedPreferences preferences;

    private a_2(EncryptedPreferences preferences) {
        this.preferences = preferences;
    }

    /** edit */
    public b_2 a() {
        return new b_2(preferences.edit());
    }

    /** contains */
    public boolean a(String key) {
        return preferences.contains(key);
    }

    /** getString */
    public String a(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** getBoolean */
    public boolean a(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static class a_3 {
        private final EncryptedPreferences.Builder builder;

        public a_3(Context context) {
            builder = new EncryptedPreferences.Builder(context);
        }

        /** withEncryptionPassword */
        public a_3 a(String password) {
            builder.withEncryptionPassword(password);
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(builder.build());
        }
    }

    public static class b_2 {
        private final EncryptedPreferences.EncryptedEditor editor;

        private b_2(EncryptedPreferences.EncryptedEditor editor) {
            this.editor = editor;
        }

        /** putString */
        public b_2 a(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        /** putBoolean */
        public b_2 a(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        /** putInt */
        public b_2 a(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        /** remove */
        public b_2 a(String key) {
            editor.remove(key);
            return this;
        }

        /** apply */
        public void a() {
            editor.apply();
        }
    }
}
