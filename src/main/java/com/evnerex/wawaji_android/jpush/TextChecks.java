/*
 * Delegates to TextUtils.isEmpty, which is true for null or zero-length text.
 */
package com.evnerex.wawaji_android.jpush;

import android.text.TextUtils;

public class TextChecks {

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}
