/*
 * Shows a daily sign-in dialog with five day tiles and marks progress from signedDays. Each tile's
 * background is chosen by comparing its day number with the signed count: earlier days use state
 * 0, the current day state 1 and later days state 2. The constructor shows the dialog at once and
 * then installs the content view. The commit button calls the registered listener, and the close
 * button dismisses the dialog.
 */
package com.evnerex.wawaji_android.activities.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.listeners.ClickListener;

public class SignInDialog {
    /**
     * Each per-day array is indexed by state: 0 for an earlier day, 1 for the current day, 2 for a
     * later day.
     */
    private static final int[] bonusIconsDay1 = new int[]{R.drawable.bonus_grey_1, R.drawable.bonus_1_orange, R.drawable.bonus_blue_1};
    private static final int[] bonusIconsDay2 = new int[]{R.drawable.bonus_grey_2, R.drawable.bonus_2_orange, R.drawable.bonus_blue_2};
    private static final int[] bonusIconsDay3 = new int[]{R.drawable.bonus_grey_3, R.drawable.bonus_3_orange, R.drawable.bonus_blue_3};
    private static final int[] bonusIconsDay4 = new int[]{R.drawable.bonus_grey_4, R.drawable.bonus_4_orange, R.drawable.bonus_blue_4};
    private static final int[] bonusIconsDay5 = new int[]{R.drawable.bonus_grey_5, R.drawable.bonus_5_orange, R.drawable.bonus_blue_5};
    // Per day: background for an earlier day, the current day and a later day
    private static final int[][] bonusIcons = new int[][]{bonusIconsDay1, bonusIconsDay2, bonusIconsDay3, bonusIconsDay4, bonusIconsDay5};

    private AlertDialog dialog;
    /**
     * Must parse as an integer, because Integer.valueOf in buildContent throws
     * NumberFormatException otherwise.
     */
    private String signedDays;
    private Context context;
    private OnEventListener eventListener;

    public SignInDialog(Context context, String signedDays) {
        this.signedDays = signedDays;
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A ColorDrawable with no color is transparent, so only the custom layout's own
            // background shows.
            dialogWindow.setBackgroundDrawable(new ColorDrawable());
        }
        // AlertDialog installs its own layout on first show, so buildContent sets the custom view
        // only after show() so that it is not replaced.
        dialog.show();
        buildContent();
    }

    private void buildContent() {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_login, null, false);
        View[] days = new View[]{content.findViewById(R.id.day1), content.findViewById(R.id.day2), content.findViewById(R.id.day3), content.findViewById(R.id.day4), content.findViewById(R.id.day5)};
        int signedDaysNum = Integer.valueOf(signedDays);

        // With signedDays "3", days 1 and 2 use state 0, day 3 state 1, and days 4 and 5 state 2.
        // A value of 0 or below leaves all tiles in state 2, and 6 or more puts all in state 0.
        for (int i = 0; i < days.length; i++) {
            if (i + 1 < signedDaysNum) {
                setDayBackground(days[i], i, 0);
            } else if (i + 1 == signedDaysNum) {
                setDayBackground(days[i], i, 1);
            } else {
                setDayBackground(days[i], i, 2);
            }
        }

        TextView commitBtn = (TextView) content.findViewById(R.id.commit);
        ImageView closeBtn = (ImageView) content.findViewById(R.id.close);
        // Commit does not dismiss the dialog. Any follow-up is left to the listener, which may
        // still be unset here and be registered later through setOnEventListener.
        commitBtn.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                if (eventListener != null) {
                    eventListener.onEvent();
                }
            }
        });
        closeBtn.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(content);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void setDayBackground(View v, int dayIndex, int stateIndex) {
        // dayIndex runs 0 to 4 over the five tiles, and stateIndex is 0, 1 or 2.
        v.setBackgroundResource(bonusIcons[dayIndex][stateIndex]);
    }

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    public interface OnEventListener {
        void onEvent();
    }
}
