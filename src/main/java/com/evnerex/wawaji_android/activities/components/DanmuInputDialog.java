/*
 * Inflates danmu_layout into a focusable popup that fills the width at the bottom of the anchor's
 * window and resizes for the keyboard. Six buttons share one click rule: the send button takes the
 * typed text, and the others send their own label. Non-empty text goes to the listener, then the
 * input is cleared and the popup dismissed. A tap before setOnEventListener still clears and
 * closes the popup but sends nothing.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.views.MyEditText;

/**
 * The danmu input (danmu_layout) in a popup at the bottom, shown as soon as it is made: a quick
 * word or the typed text, prefixed "name：" when the name is known, goes to the listener and
 * closes the popup. Empty input is ignored.
 */
public class DanmuInputDialog {
    private DanmuInputListener listener;

    public interface DanmuInputListener {
        void onSend(String barrage);
    }

    public DanmuInputDialog(Context context, View anchor, final String name) {
        View view = LayoutInflater.from(context).inflate(R.layout.danmu_layout, null, false);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // A non-null background is what lets the outside-touch setting dismiss the popup on older
        // Android versions.
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        final MyEditText input = view.findViewById(R.id.et_input);
        // A back press reported by the input closes the popup itself.
        input.setBackListener(new MyEditText.BackListener() {
            @Override
            public void onBackPressed(TextView target) {
                popup.dismiss();
            }
        });
        int[] quickWords = {R.id.sixsixsix, R.id.great, R.id.hurt, R.id.go, R.id.leave, R.id.send};
        for (int id : quickWords) {
            final TextView word = view.findViewById(id);
            word.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send button is picked out by its id, so its own label is never sent; the
                    // input's text is read instead.
                    CharSequence text = word.getId() == R.id.send ? input.getText() : word.getText();
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    if (listener != null) {
                        // With name "A" and text "go" the listener receives "A：go", with a
                        // full-width colon. An empty or null name sends the text alone.
                        listener.onSend(TextUtils.isEmpty(name) ? text.toString() : name + "：" + text);
                    }
                    input.setText("");
                    popup.dismiss();
                }
            });
        }
    }

    public void setOnEventListener(DanmuInputListener listener) {
        this.listener = listener;
    }
}
