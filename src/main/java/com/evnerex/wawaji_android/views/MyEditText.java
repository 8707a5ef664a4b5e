/*
 * An edit text that tells a listener about the back key before the input method handles it, so the
 * owner can react while the keyboard is being dismissed.
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class MyEditText extends AppCompatEditText {

    private BackListener backListener;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so one press usually calls the listener twice, once for
        // down and once for up. Returning false lets the event go on to normal handling, such as
        // hiding the keyboard.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(backListener!=null) {
                backListener.onBackPressed(this);
            }
        }
        return false;
    }

    public interface BackListener{
        void onBackPressed(TextView editText);
    }
}
