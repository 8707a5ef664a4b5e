/*
 * Builds the "more" screen. onCreateView inflates the layout and gives each shared-layout row its
 * own icon and label. It restores the two sound switches from PreferenceHelper and attaches a
 * click or change action to every row. Switch changes are written straight back under
 * "sound_effect" and "enable_music". The invite and feedback rows start their activities, and the
 * help and about rows open PromotionActivity with a page address plus ApiClient's common query.
 * The logout text opens a custom confirm dialog whose confirm button calls MainActivity.logout.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.FeedbackActivity;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import vn.luongvo.widget.iosswitchview.SwitchView;

/**
 * Holds only view references, which are valid from onCreateView onward; newInstance is the
 * creation path.
 */
public class MoreFragment extends BaseFragment {

    /**
     * Cleared in onDetach; nothing in this class assigns it.
     */
    private SwitchCallback listener;

    /**
     * Both switches carry the same id, R.id.entry_switch, because their rows reuse one row layout,
     * so each is found by searching inside its own row.
     */
    private SwitchView soundEffectSwitch;
    private SwitchView musicSwitch;

    private ConstraintLayout myCoinsEntry;
    private ConstraintLayout helpEntry;
    private ConstraintLayout serviceEntry;
    private ConstraintLayout aboutEntry;
    private TextView logoutView;

    private ConstraintLayout soundEffectEntry;
    private ConstraintLayout musicEntry;

    /**
     * The bundle is empty; this fragment reads no arguments.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        myCoinsEntry = (ConstraintLayout)rootView.findViewById(R.id.more_entry_my_coins);
        helpEntry = (ConstraintLayout)rootView.findViewById(R.id.more_entry_help);
        serviceEntry = (ConstraintLayout)rootView.findViewById(R.id.more_entry_service);
        aboutEntry = (ConstraintLayout)rootView.findViewById(R.id.more_entry_about);
        logoutView = (TextView)rootView.findViewById(R.id.more_entry_logout);

        soundEffectEntry = (ConstraintLayout)rootView.findViewById(R.id.more_switch_sound_effects);
        // The search is scoped to soundEffectEntry; searching from rootView would return whichever
        // entry_switch comes first, possibly the music one.
        soundEffectSwitch = (SwitchView)soundEffectEntry.findViewById(R.id.entry_switch);

        musicEntry = (ConstraintLayout)rootView.findViewById(R.id.more_switch_music);
        musicSwitch = (SwitchView)musicEntry.findViewById(R.id.entry_switch);


        // Every row shares the entry_text and entry_icon ids, so each row's label and icon are set
        // from code here.
        TextView musicText = (TextView)musicEntry.findViewById(R.id.entry_text);
        musicText.setText("背景音乐");
        ImageView musicIcon = (ImageView)musicEntry.findViewById(R.id.entry_icon);
        musicIcon.setImageResource(R.mipmap.more_icon_music);

        TextView soundEffectText = (TextView)soundEffectEntry.findViewById(R.id.entry_text);
        soundEffectText.setText("音效");
        ImageView soundEffectIcon = (ImageView)soundEffectEntry.findViewById(R.id.entry_icon);
        soundEffectIcon.setImageResource(R.mipmap.more_icon_sound_effect);

        // The row stored in myCoinsEntry gets the invite icon and, below, opens InviteActivity.
        ImageView imageView = (ImageView)myCoinsEntry.findViewById(R.id.entry_icon);
        TextView textView = (TextView)myCoinsEntry.findViewById(R.id.entry_text);
        imageView.setImageResource(R.mipmap.icon_invite);
        textView.setText("邀请奖励");

        // imageView and textView are reused for each following row, looked up again inside that
        // row.
        imageView = (ImageView)helpEntry.findViewById(R.id.entry_icon);
        textView = (TextView)helpEntry.findViewById(R.id.entry_text);
        imageView.setImageResource(R.mipmap.more_icon_help);
        textView.setText("游戏帮助");

        imageView = (ImageView)serviceEntry.findViewById(R.id.entry_icon);
        textView = (TextView)serviceEntry.findViewById(R.id.entry_text);
        imageView.setImageResource(R.mipmap.more_icon_service);
        textView.setText("问题反馈");

        imageView = (ImageView)aboutEntry.findViewById(R.id.entry_icon);
        textView = (TextView)aboutEntry.findViewById(R.id.entry_text);
        imageView.setImageResource(R.mipmap.more_icon_about);
        textView.setText("关于我们");

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

        // Only the exact stored string "false" skips setChecked(true); any other value turns the
        // switch on.
        if (!PreferenceHelper.getString(getContext(), "sound_effect").equals("false")) {
            soundEffectSwitch.setChecked(true);
        }

        if (!PreferenceHelper.getString(getContext(), "enable_music").equals("false")) {
            musicSwitch.setChecked(true);
        }

        // Listeners are attached after the initial setChecked calls, so restoring the saved state
        // writes nothing back. Each later toggle stores the new boolean under the key read above.
        soundEffectSwitch.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
                PreferenceHelper.putBoolean(getContext(), "sound_effect", isChecked);
            }
        });
        musicSwitch.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
                PreferenceHelper.putBoolean(getContext(), "enable_music", isChecked);
            }
        });

        myCoinsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myCoinsIntent = new Intent(getContext(), InviteActivity.class);
                startActivity(myCoinsIntent);
            }
        });

        helpEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help and about follow one pattern: a fixed page address, then '?', then
                // ApiClient.getCommonQuery(), passed to PromotionActivity as the "url" extra.
                String helpUrl = "https://h5.app.example/questions.html?" + ApiClient.getCommonQuery();
                Intent promotionIntent = new Intent(getContext(), PromotionActivity.class);
                promotionIntent.putExtra("url", helpUrl);
                startActivity(promotionIntent);
            }
        });

        aboutEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://h5.app.example/about.html?" + ApiClient.getCommonQuery();
                Intent promotionIntent = new Intent(getContext(), PromotionActivity.class);
                promotionIntent.putExtra("url", url);
                startActivity(promotionIntent);
            }
        });
        serviceEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent feedbackIntent = new Intent(getContext(), FeedbackActivity.class);
                startActivity(feedbackIntent);
            }
        });

        return rootView;
    }

    /**
     * Creates and shows an empty dialog, wires the two buttons of a separately inflated view,
     * sizes the window, and finally installs that view. Inflating with a null parent means the
     * layout root's own layout params are not applied.
     */
    private void showLogoutDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_logout, null, false);
        final AlertDialog logoutDialog = new AlertDialog.Builder(getContext()).create();
        // An argument-less ColorDrawable is transparent, so the default dialog background is not
        // drawn behind the content.
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        logoutDialog.show();

        TextView confirmView = (TextView)dialogView.findViewById(R.id.confirm);
        TextView cancelView = (TextView)dialogView.findViewById(R.id.cancel);

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before calling the static MainActivity.logout().
                logoutDialog.dismiss();
                MainActivity.logout();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });

        // Runs after show(), so the sizes are applied to a window that already exists and replace
        // the dialog's default width and height.
        adjustDialogSize(logoutDialog);

        logoutDialog.setContentView(dialogView);
    }

    /**
     * Reads the window's current attributes and overwrites only height and width, in pixels, from
     * the y348 and x588 dimension resources. setAttributes writes them back so the change takes
     * effect.
     */
    private void adjustDialogSize(AlertDialog dialog) {
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SwitchCallback {
    }
}
