/*
 * An appeal form for one play record passed in as the "item" extra. The user picks one of seven
 * radio options, where the seventh means a typed reason, and submits it to "plays/challenge" with
 * the record's play id. Checked options turn orange and unchecked ones dark grey. Checking the
 * seventh option also focuses the text box and opens the keyboard, and leaving it hides both
 * again. Tapping the text box checks the seventh option, so typed text goes with that choice.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.PlayListInfo;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.GlideUtils;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeActivity extends BaseActivity {
    /**
     * Must be present in the intent, since its thumbnail path and play id are read without a null
     * check.
     */
    private PlayListInfo playListInfo;

    private ImageView thumbnail;
    private EditText reasonInput;
    private TextView commitButton;
    private RadioGroup radioGroup;
    /**
     * These are the seven options of radioGroup; radioButton7 stands for the free-text reason.
     */
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private RadioButton radioButton7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenge);

        TextView header = findViewById(R.id.header);
        header.setText("我要申诉");
        ImageView backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playListInfo = getIntent().getParcelableExtra("item");

        thumbnail = findViewById(R.id.thumbnail);
        radioGroup = findViewById(R.id.radio_group);
        reasonInput = findViewById(R.id.reason);
        commitButton = findViewById(R.id.commit);
        radioButton1 = findViewById(R.id.radio1);
        radioButton2 = findViewById(R.id.radio2);
        radioButton3 = findViewById(R.id.radio3);
        radioButton4 = findViewById(R.id.radio4);
        radioButton5 = findViewById(R.id.radio5);
        radioButton6 = findViewById(R.id.radio6);
        radioButton7 = findViewById(R.id.radio7);

        // The cursor stays hidden until the free-text option is checked.
        reasonInput.setCursorVisible(false);

        final ScrollView scrollView = findViewById(R.id.scrollView);
        // Posting defers fullScroll until after layout, so the form opens scrolled to the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // The image URL is a fixed host prefix plus the record's thumbnail path.
        GlideUtils.loadImage(Glide.with(this), "http://h5.clawapp.example/" + playListInfo.getThumbnail(), thumbnail);
        // Tapping the box selects the free-text option, whose listener then focuses the box and
        // raises the keyboard.
        reasonInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton7.setChecked(true);
            }
        });
        // The first six options only recolour themselves. Because RadioGroup unchecks the previous
        // option, both the old and the new button get a call.
        radioButton1.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton1, isChecked);
            }
        });
        radioButton2.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton2, isChecked);
            }
        });
        radioButton3.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton3, isChecked);
            }
        });
        radioButton4.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton4, isChecked);
            }
        });
        radioButton5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton5, isChecked);
            }
        });
        radioButton6.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton6, isChecked);
            }
        });
        radioButton7.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioTextColor(radioButton7, isChecked);
                // Checking focuses the box and shows the keyboard. Unchecking happens when another
                // option in the group is picked; it clears focus and hides the keyboard, and the
                // typed text is kept, only greyed.
                if (isChecked) {
                    reasonInput.setCursorVisible(true);
                    reasonInput.setTextColor(Color.argb(0xff, 0xff, 0x75, 0));
                    reasonInput.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(reasonInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    reasonInput.clearFocus();
                    reasonInput.setCursorVisible(false);
                    reasonInput.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(reasonInput.getWindowToken(), 0);
                }
            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.put("playid", playListInfo.getPlayId());
                // With radio7, a blank reason is rejected before any request is sent. Otherwise
                // the checked button's label is the reason. The layout checks radio1 at first, so a
                // button in radioGroup is always checked.
                if (radioButton7.isChecked()) {
                    if (TextUtils.isEmpty(reasonInput.getText())) {
                        CustomToast.makeText(ChallengeActivity.this, "请输入申诉理由", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.put("reason", reasonInput.getText().toString());
                } else {
                    params.put("reason", ((RadioButton) findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString());
                }
                // finish() runs on every success callback, even when errcode is not 0 or the
                // response cannot be parsed; only errcode 0 shows the confirmation toast.
                ApiClient.post("plays/challenge", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getInt("errcode") == 0) {
                                CustomToast.makeText(ChallengeActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Orange marks the checked option and dark grey the rest; the reason box uses the same two
     * colours.
     */
    private void setRadioTextColor(RadioButton radioButton, boolean isChecked) {
        if (isChecked) {
            radioButton.setTextColor(Color.argb(0xff, 0xff, 0x75, 0));
        } else {
            radioButton.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
        }
    }
}
