/*
 * Shows the user's current bargain order and lets them open a purchase dialog or invite friends to
 * cut the price. Each time the screen resumes, both buttons are disabled and orders/cutinfo is
 * fetched. loadBargainInfo stores the response in fields and fills the two lists, then updateViews
 * renders the fields and re-enables each button from its server flag. The buy button keeps the
 * BargainDialog it creates in a field, so EventBus refresh and payment-success events can be
 * passed on to it. Its cut callback reloads the info; EventBus registration lasts from onCreate to
 * onDestroy.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.RequestParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.events.PayResultEvent;
import com.evnerex.wawaji_android.events.RefreshEvent;
import com.evnerex.wawaji_android.activities.adapters.BargainAdapter;
import com.evnerex.wawaji_android.activities.adapters.BargainAvatarAdapter;
import com.evnerex.wawaji_android.activities.dialogs.BargainDialog;
import com.evnerex.wawaji_android.activities.dialogs.InviteDialog;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BargainActivity extends BaseActivity {
    private RequestManager requestManager;
    private TextView originalView;
    private TextView discountView;
    private TextView timeView;
    private TextView peopleView;
    private TextView reduceView;
    private TextView buyButton;
    private TextView inviteButton;
    private TextView tipsView;
    private RecyclerView avatarRecycler;

    private BargainAdapter adapter;
    private BargainAvatarAdapter avatarAdapter;

    private BargainDialog bargainDialog;

    /**
     * Server values kept as strings; all stay null until the first successful load, and the
     * disabled buttons keep the dialogs from being opened with them before then.
     */
    private String orderId, price, originalPrice, cutPrice, timeRemain, cutsCount, noCutTips;
    private String coin;
    /**
     * Each flag enables its button only when it is exactly 1; any other value leaves the button
     * disabled.
     */
    private int allowCut, allowPay;
    private JSONArray detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bargain);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.header)).setText("找好友砍价");
        requestManager = Glide.with(this);
        originalView = findViewById(R.id.original);
        discountView = findViewById(R.id.discount);
        timeView = findViewById(R.id.time);
        peopleView = findViewById(R.id.people);
        reduceView = findViewById(R.id.reduce);
        buyButton = findViewById(R.id.buy);
        inviteButton = findViewById(R.id.invite);
        tipsView = findViewById(R.id.tips);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BargainAdapter(new JSONArray());
        recyclerView.setAdapter(adapter);

        avatarRecycler = findViewById(R.id.recycler_avatar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarRecycler.setLayoutManager(layoutManager);
        avatarAdapter = new BargainAvatarAdapter(new JSONArray(), requestManager);
        avatarRecycler.setAdapter(avatarAdapter);

        initButtons();

        EventBus.getDefault().register(this);
    }

    /**
     * The event is dropped until the buy button has created a dialog; afterwards it goes to the
     * most recently created one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        if (bargainDialog != null)
            bargainDialog.handleEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayResultEvent event) {
        // Failed payments are ignored; a success is turned into a RefreshEvent, so the dialog
        // handles both cases through one path.
        if (event.success && bargainDialog != null)
            bargainDialog.handleEvent(new RefreshEvent());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initButtons() {
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every click builds a fresh dialog from the current field values and replaces the
                // reference, so only the newest dialog receives the forwarded events.
                bargainDialog = new BargainDialog(BargainActivity.this, orderId, price, coin);
                bargainDialog.setOnEventListener(new BargainDialog.OnCutListener() {
                    @Override
                    public void onCut() {
                        // Reloading after a cut refreshes prices, helper count, lists and button
                        // states.
                        loadBargainInfo();
                    }
                });
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new InviteDialog(BargainActivity.this, requestManager);
            }
        });
    }

    @Override
    protected void onResume() {
        // The buttons stay disabled until a response with errcode 0 reaches updateViews; a failed
        // request or a non-zero errcode leaves them disabled.
        buyButton.setEnabled(false);
        inviteButton.setEnabled(false);
        // Runs on every resume, so returning from another screen always shows fresh server state.
        loadBargainInfo();
        super.onResume();
    }

    private void loadBargainInfo() {
        RequestParams params = new RequestParams();
        ApiClient.post("orders/cutinfo", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errCode = response.getInt("errcode");
                    // With a non-zero errcode nothing is stored and the views keep what they
                    // showed before.
                    if (errCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        orderId = data.getString("orderid");
                        price = data.getString("price");
                        originalPrice = data.getString("price_original");
                        cutPrice = data.getString("price_cuted");
                        timeRemain = data.getString("time_remain");
                        cutsCount = data.getString("cuts_count");
                        allowCut = data.getInt("allow_cut");
                        allowPay = data.getInt("allow_pay");
                        detail = data.getJSONArray("detail");
                        coin = data.getString("coin");
                        // A missing key throws here, skipping the list and view updates below.
                        // Fields already assigned keep their new values while the screen still
                        // shows the old ones.
                        noCutTips = data.getString("nocut_tips");

                        adapter.setItems(detail);
                        avatarAdapter.setItems(data.getJSONArray("avatars"));
                        // Runs after both adapters get their data, so lists and text come from the
                        // same response.
                        updateViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateViews() {
        SpannableString spannableString = new SpannableString("原价" + originalPrice + "元，");
        // The strike stops one character short, leaving the trailing comma unstruck. For example,
        // originalPrice "99" gives a 6-character string, and span 0 to 5 strikes only the price
        // part.
        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        originalView.setText(spannableString);

        discountView.setText("折后价" + price + "元");
        timeView.setText(timeRemain);
        peopleView.setText("目前有" + cutsCount + "位大佬，");
        spannableString = new SpannableString("一共帮砍了" + cutPrice + "元");
        // Range 0 to 5 colours exactly the five fixed characters of the prefix, so the amount
        // after it keeps the default colour whatever its length.
        spannableString.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.main_text)),
                0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        reduceView.setText(spannableString);

        if (allowCut == 1) inviteButton.setEnabled(true);
        else inviteButton.setEnabled(false);
        if (allowPay == 1) buyButton.setEnabled(true);
        else buyButton.setEnabled(false);

        // Compared as text, so only the exact string "0" switches to the no-helpers layout with
        // the server's tip. INVISIBLE keeps the hidden views' space in the layout.
        if ("0".equals(cutsCount)) {
            tipsView.setText(noCutTips);
            tipsView.setVisibility(View.VISIBLE);
            peopleView.setVisibility(View.INVISIBLE);
            reduceView.setVisibility(View.INVISIBLE);
            timeView.setVisibility(View.INVISIBLE);
            avatarRecycler.setVisibility(View.INVISIBLE);
        } else {
            tipsView.setVisibility(View.INVISIBLE);
            peopleView.setVisibility(View.VISIBLE);
            reduceView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            avatarRecycler.setVisibility(View.VISIBLE);
        }
    }
}
