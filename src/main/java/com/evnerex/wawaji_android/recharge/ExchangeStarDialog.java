/*
 * The constructor shows the dialog with an empty list and then asks stars/showlist for the
 * exchanges, which fill the list when they arrive. A tap on an item's coins posts only that item's
 * star count to stars/exchange. On errcode 0 the dialog closes, a toast confirms and a
 * StarRefreshEvent is posted. Any other errcode shows errdesc and leaves the dialog open for
 * another try. Failed requests get only ApiResponseHandler's own handling.
 */
package com.evnerex.wawaji_android.recharge;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.events.StarRefreshEvent;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;


/**
 * The star shop of the mini games: the exchanges from stars/showlist; tapping one's coins buys its stars with coins
 * (stars/exchange), then the dialog closes and a StarRefreshEvent tells the game.
 */
public class ExchangeStarDialog {
    public ExchangeStarDialog(final Context context, RequestManager requestManager) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_star_exchange, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView so AlertDialog's own layout does not replace the
        // inflated view.
        dialog.show();
        dialog.setContentView(view);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts with an empty array, so the list is attached and shown before stars/showlist
        // returns.
        final StarExchangeAdapter adapter = new StarExchangeAdapter(requestManager, new JSONArray());
        recyclerView.setAdapter(adapter);
        // The tap listener is set before the list is loaded, so every row the adapter later shows
        // already reports taps.
        adapter.setOnEventListener(item -> {
            RequestParams params = new RequestParams();
            // Only the item's stars value is sent. optInt turns a missing key into 0.
            params.put("stars", item.optInt("stars"));
            ApiClient.post("stars/exchange", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The base handler runs first, before this one looks at errcode.
                    super.onSuccess(statusCode, headers, response);
                    if (response.optInt("errcode") == 0) {
                        dialog.dismiss();
                        CustomToast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show();
                        // Posted after the exchange has succeeded, so the game reloads a star
                        // count that already includes it.
                        EventBus.getDefault().post(new StarRefreshEvent());
                    } else {
                        // On failure the dialog stays open, so the user can pick another exchange.
                        CustomToast.makeText(context, response.optString("errdesc"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
        // Sent only once, when the dialog opens. The list is not reloaded after an exchange.
        ApiClient.post("stars/showlist", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optJSONArray returns null when the response has no data array, and that null is
                // passed straight to setItems.
                adapter.setItems(response.optJSONArray("data"));
            }
        });
    }
}
