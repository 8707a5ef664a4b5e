/*
 * Lists toys that cost diamonds in a two-column grid, shows the user's diamond balance, and
 * exchanges diamonds for a toy. The balance first comes from the cached "current_user_info"
 * preference, then from "users/diamond", which also writes it back to that cache. The list loads
 * with refresh=0 when the view is created and with refresh=1 on pull-to-refresh. An exchange asks
 * for confirmation, then posts "toys/diamondbuy" while a progress view is shown. errcode 0 updates
 * the balance and shows a success dialog, and 4206 shows a tips dialog that leads to a hall tab in
 * MainActivity.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.decorations.GridSpacingItemDecoration;
import com.evnerex.wawaji_android.fragments.adapters.DiamondRecyclerAdapter;
import com.evnerex.wawaji_android.fragments.dialogs.DiamondExchangeDialog;
import com.evnerex.wawaji_android.fragments.dialogs.ExchangeSuccessDialog;
import com.evnerex.wawaji_android.fragments.dialogs.TipsDialog;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallDiamondFragment extends BaseFragment {
    private RequestManager requestManager;
    private TextView diamondCountView;
    private RecyclerView recyclerView;
    private DiamondRecyclerAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View progressView;

    public static MallDiamondFragment newInstance() {
        MallDiamondFragment fragment = new MallDiamondFragment();
        return fragment;
    }

    /**
     * The adapter calls onExchange with the JSON row of the toy the user picked.
     */
    public interface ExchangeListener {
        void onExchange(JSONObject toy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mall_diamond, container, false);
        this.requestManager = Glide.with(this);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        this.progressView = view.findViewById(R.id.progress);
        this.diamondCountView = (TextView) view.findViewById(R.id.diamond_count);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The span count of 2 must match the 2 given to GridSpacingItemDecoration, or the spacing
        // is computed for the wrong number of columns.
        this.recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 2));
        GridSpacingItemDecoration divider = new GridSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.x7), true);
        this.recyclerView.addItemDecoration(divider);

        ExchangeListener listener = new ExchangeListener() {
            @Override
            public void onExchange(final JSONObject toy) {
                LogUtils.logError(MallDiamondFragment.class.getName(), "onEventListener");
                confirmExchange(toy);
            }
        };
        this.adapter = new DiamondRecyclerAdapter(this.requestManager, new JSONArray(), listener);
        this.recyclerView.setAdapter(this.adapter);
        // Shows the cached balance at once, before the network answer. If there is no cache or no
        // "diamond" key, the view keeps its layout text.
        JSONObject current_user = PreferenceHelper.getJson(getContext(), "current_user_info");
        if (current_user != null) {
            try {
                String diamond = current_user.getString("diamond");
                this.diamondCountView.setText(diamond);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 0 marks the first load; the pull-to-refresh listener sends 1.
        this.loadDiamondList(0);

        this.setupRefresh();
        this.loadDiamondCount();

        return view;
    }

    @Override
    public void refresh() {
        // A refresh reloads only the balance, not the toy list.
        this.loadDiamondCount();
    }

    private void confirmExchange(final JSONObject toy) {
        try {
            // The toy must have "diamond_cost" and "name". If either is missing, no dialog opens
            // and no exchange happens. Confirming starts exchangeToy with the same toy.
            new DiamondExchangeDialog(this.getContext(), toy.getString("diamond_cost"), toy.getString("name")).setOnEventListener(new DiamondExchangeDialog.EventListener() {
                @Override
                public void onConfirm() {
                    exchangeToy(toy);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void exchangeToy(final JSONObject toy) {
        try {
            // The progress view is shown before the request and hidden in onSuccess's finally
            // block or in onFailure. If "toyid" is missing, getString throws before the request is
            // sent, so the view stays visible.
            this.progressView.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            String toyId = toy.getString("toyid");
            params.put("toyid", toyId);
            ApiClient.post("toys/diamondbuy", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int code = response.getInt("errcode");
                        if (code == 0) {
                            JSONObject data = response.getJSONObject("data");
                            String toyid = data.getString("toyid");
                            String toyName = data.getString("toyname");
                            // The balance after the purchase comes from the response and replaces
                            // the displayed count.
                            String user_diamond = data.getString("user_diamond");
                            diamondCountView.setText(user_diamond);
                            new ExchangeSuccessDialog(recyclerView.getContext(), toyName).setOnEventListener(new ExchangeSuccessDialog.EventListener() {
                                @Override
                                public void onConfirm() {
                                }
                            });
                        } else if (code == 4206) {
                            JSONObject data = response.getJSONObject("data");
                            String tips = data.getString("tips");
                            final int tabid = data.getInt("tabid");
                            new TipsDialog(recyclerView.getContext(), tips).setOnEventListener(new TipsDialog.EventListener() {
                                @Override
                                public void onConfirm() {
                                    goToHall(tabid);
                                }
                            });
                        } else {
                            // Any other errcode is only passed to postErrorLog; nothing is shown
                            // here.
                            ApiClient.postErrorLog(response, "toys/diamondbuy");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs for every errcode and for JSON errors too, so the progress view is
                        // always hidden once a success response arrives.
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    super.onFailure(statusCode, headers, e, response);
                    // On a transport or HTTP failure, the progress view is hidden and nothing else
                    // is shown.
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void goToHall(int tabid) {
        LogUtils.logError("lifecycle", "goToHall");
        Intent intent = new Intent(this.getContext(), MainActivity.class);
        // The tab id is shifted down by one and sent as a string: tabid 2 becomes "1". CLEAR_TOP
        // brings an existing MainActivity to the front and removes the activities above it.
        intent.putExtra("roomtype", "" + (tabid - 1));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void setupRefresh() {
        // 40 dp converted to pixels, e.g. 120 px at density 3. The spinner starts that far above
        // the top and comes to rest at y130.
        int height = (int)(40 * getResources().getDisplayMetrics().density);
        this.refreshLayout.setProgressViewOffset(false, -height, getResources().getDimensionPixelSize(R.dimen.y130));
        this.refreshLayout.setColorSchemeResources(R.color.colorAccent);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing until loadDiamondList's callback clears it.
                refreshLayout.setRefreshing(true);
                loadDiamondList(1);
            }
        });
    }

    private void loadDiamondCount() {
        RequestParams params = new RequestParams();
        ApiClient.post("users/diamond", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String diamond = data.getString("diamond");
                    diamondCountView.setText(diamond);
                    // Copies the fresh balance into the cached user object so the next
                    // onCreateView starts with it.
                    JSONObject current_user = PreferenceHelper.getJson(getContext(), "current_user_info");
                    if (current_user != null) {
                        current_user.put("diamond", diamond);
                        PreferenceHelper.putJson(getContext(), "current_user_info", current_user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The refresh flag is sent as given. Both callbacks stop the pull-to-refresh spinner, whether
     * the data parses or not.
     */
    private void loadDiamondList(int refresh) {
        RequestParams params = new RequestParams();
        params.put("refresh", refresh);
        ApiClient.post("toys/diamondlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray data = response.getJSONArray("data");
                    adapter.setData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The spinner is cleared only if it is showing, since the first load runs
                    // without a pull.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
