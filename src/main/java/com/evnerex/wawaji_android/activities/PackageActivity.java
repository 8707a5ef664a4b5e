/*
 * Collects a shipping address for the bag items passed in through the Intent and submits them to
 * the plays/package endpoint. onCreate reads the items, the prefilled address fields and the
 * postage cost from extras, fills the views, and starts a background thread that parses the
 * province.json asset into three parallel lists for the region picker. When loading ends,
 * PackageHandler sets dataReady on the main thread; until then, tapping the address row only shows
 * a wait toast. Tapping the package button validates the form, builds the request from the current
 * inputs and picks a submit path by item count: two or more items go to submitPaidOrder, and one
 * item goes to submitFreeOrder, whose response can open a deduction or recharge dialog.
 */
package com.evnerex.wawaji_android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.PackageRecyclerViewAdapter;
import com.evnerex.wawaji_android.data.BagListInfo;
import com.evnerex.wawaji_android.data.JsonBean;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.AssetReader;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.luongvo.widget.iosswitchview.SwitchView;

public class PackageActivity extends BaseActivity implements View.OnClickListener {
  private RecyclerView recyclerView;
  /**
   * Items to ship, taken from the "infos" Parcelable extra. Its size decides the postage text and
   * the submit path, and each item's play id goes into the request.
   */
  private ArrayList<BagListInfo> bagInfos;
  private EditText receiverInput;
  private EditText mobileInput;
  private TextView addressView;
  private EditText locationInput;
  private TextView postageView;
  private TextView packageView;
  private SwitchView defaultSwitch;
  private PackageRecyclerViewAdapter adapter;
  private Thread loadThread;
  private PackageHandler handler;
  private RequestManager requestManager;

  /**
   * Picker data filled by loadProvinceData on the loader thread. provinces[i] pairs with
   * cities[i], and areas[i][j] holds the districts of cities[i][j]. The picker reads them only
   * once dataReady is true.
   */
  private ArrayList<JsonBean> provinces = new ArrayList<>();
  private ArrayList<ArrayList<String>> cities = new ArrayList<>();
  private ArrayList<ArrayList<ArrayList<String>>> areas = new ArrayList<>();
  private boolean dataReady = false; // 地址数据是否加载完毕

  /**
   * Recipient and region values. onCreate overwrites them with Intent extras, and the picker later
   * overwrites province, city and district, which buildRequestParams sends as they are.
   */
  private String receiver = "";
  private String mobile = "";
  private String province = "";
  private String city = "";
  private String district = "";
  private String location = "";

  /**
   * Postage in coins for a single-item shipment, shown in the postage line and in the deduction
   * dialog. It is 80 when the extra is absent.
   */
  private int cost;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_package);
    requestManager = Glide.with(this);
    ((TextView) findViewById(R.id.header)).setText("发货详情");
    ((ImageView) findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // get Parcelable
    bagInfos = getIntent().getParcelableArrayListExtra("infos");
    receiver = getIntent().getStringExtra("receiver");
    mobile = getIntent().getStringExtra("mobile");
    province = getIntent().getStringExtra("province");
    city = getIntent().getStringExtra("city");
    district = getIntent().getStringExtra("district");
    location = getIntent().getStringExtra("location");
    cost = getIntent().getIntExtra("cost", 80);
    LogUtils.logError(PackageActivity.class.getSimpleName(), receiver);

    initViews();
    // The handler must exist before the loader thread starts, because loadProvinceData posts to it
    // when done. It is built here on the main thread, so its messages are handled there too.
    handler = new PackageHandler(this);
    // start loading province data
    loadThread = new Thread(new Runnable() {
      @Override
      public void run() {
        loadProvinceData();
      }
    });
    loadThread.start();
    // For example, 3 items give "共3件 免邮费" with the last three characters colored. One item with
    // cost 80 gives "共1件 邮费：80娃娃币", colored from just after the full-width colon, which covers
    // "80娃娃币".
    if (bagInfos.size() >= 2) {
      SpannableString ss = new SpannableString("共" + bagInfos.size() + "件 免邮费");
      ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 174, 0)), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      postageView.setText(ss);
    } else {
      String text = "共" + bagInfos.size() + "件 邮费：" + cost + "娃娃币";
      SpannableString ss = new SpannableString(text);
      ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 174, 0)), text.indexOf('：') + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      postageView.setText(ss);
    }
  }

  private void initViews() {
    receiverInput = (EditText) findViewById(R.id.et_receiver);
    mobileInput = (EditText) findViewById(R.id.et_mobile);
    addressView = (TextView) findViewById(R.id.address);
    locationInput = (EditText) findViewById(R.id.location);
    postageView = (TextView) findViewById(R.id.postage);
    packageView = (TextView) findViewById(R.id.tv_package);
    defaultSwitch = (SwitchView) findViewById(R.id.entry_switch);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    adapter = new PackageRecyclerViewAdapter(requestManager, bagInfos);
    // Vertical scrolling is turned off in the layout manager, so this list never scrolls by
    // itself.
    LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    };
    recyclerView.setLayoutManager(layoutManager);
    MyDividerItemDecoration myDividerItemDecoration = new MyDividerItemDecoration(this);
    recyclerView.addItemDecoration(myDividerItemDecoration);
    recyclerView.setAdapter(adapter);
    addressView.setOnClickListener(this);
    packageView.setOnClickListener(this);
    receiverInput.setText(receiver);
    mobileInput.setText(mobile);
    locationInput.setText(location);
    addressView.setText(province + city + district);
    // The save-as-default switch starts on, so addrdefault is sent as 1 unless the user turns it
    // off.
    defaultSwitch.setChecked(true);
    receiverInput.clearFocus(); // 让姓名输入框先失去焦点
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops any queued loader message so that nothing is handled after the screen is destroyed.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.address:
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before the picker opens. The mobile field's token stands for the
        // whole window.
        imm.hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
        // The picker lists are complete only after the loader thread has posted its done message.
        if (!dataReady) {
          CustomToast.makeText(this, "请稍后", Toast.LENGTH_SHORT).show();
          return;
        }
        showAddressPicker();
        break;
      case R.id.tv_package:
        if (!validateForm()) {
          return;
        }
        // With two or more items, submitPaidOrder only toasts and closes on errcode 0. With a
        // single item, submitFreeOrder can show the deduction or recharge dialog.
        if (bagInfos.size() >= 2) {
          submitPaidOrder();
        } else {
          submitFreeOrder();
        }
        break;
    }
  }

  @NonNull
  private RequestParams buildRequestParams() {
    JSONArray playid = new JSONArray();
    // Every item's play id goes into one JSON array, so all items are sent in a single request.
    for (int i = 0; i < bagInfos.size(); i++) {
      playid.put(bagInfos.get(i).getPlayId());
    }
    RequestParams params = new RequestParams();
    params.put("playid", playid); // not String
    params.put("province", province);
    params.put("city", city);
    params.put("district", district);
    // The text fields are read and trimmed at submit time, so edits made after prefill are sent.
    // The region parts come from the fields, not from addressView's text.
    params.put("location", locationInput.getText().toString().trim());
    params.put("receiver", receiverInput.getText().toString().trim());
    params.put("mobile", mobileInput.getText().toString().trim());
    if (defaultSwitch.isChecked()) {
      params.put("addrdefault", 1);
    } else {
      params.put("addrdefault", 0);
    }
    Log.e(PackageActivity.class.getSimpleName(), params.toString());
    return params;
  }

  private void showPaySuccessDialog() {
    View paySuccessView = LayoutInflater.from(this).inflate(R.layout.dialog_pay_success, null, false);
    final AlertDialog dialog = new AlertDialog.Builder(PackageActivity.this).create();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
    // The dialog is shown before setContentView, so the inflated layout replaces the AlertDialog's
    // own content. The empty ColorDrawable makes the window background transparent.
    dialog.show();
    // 填充dialog
    TextView confirm = (TextView) paySuccessView.findViewById(R.id.confirm);
    TextView message = (TextView) paySuccessView.findViewById(R.id.message);
    SpannableString ss = new SpannableString("已扣除" + cost + "个娃娃币\n单号稍后在背包内查询。");
    // Colors the amount and its unit. The suffix "\n单号稍后在背包内查询。" is 12 characters, so with cost 80
    // the span runs from index 3 to index 9 and covers "80个娃娃币".
    ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 174, 0)), 3, ss.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    message.setText(ss);
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Closing this dialog in any way, by button, back key or outside tap, finishes the whole
        // screen.
        PackageActivity.this.finish();
      }
    });
    // 设置dialog大小
    setDialogSize(dialog);
    dialog.setContentView(paySuccessView);
  }

  private void showRechargeDialog() {
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_recharge, null, false);
    final AlertDialog dialog = new AlertDialog.Builder(PackageActivity.this).create();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
    dialog.show();
    TextView recharge = (TextView) view.findViewById(R.id.recharge);
    TextView share = (TextView) view.findViewById(R.id.share);
    recharge.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the recharge screen and closes the dialog; this screen stays open underneath.
        startActivity(new Intent(PackageActivity.this, RechargeActivity.class));
        dialog.dismiss();
      }
    });
    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Scene 0 is passed straight on to WeChatShare.shareInvite.
        share(0);
        dialog.dismiss();
      }
    });
    // 设置dialog大小
    setDialogSize(dialog);
    dialog.setContentView(view);
  }

  /**
   * Sizes the dialog window from the x588 and y348 dimension resources. Both callers apply it
   * after show().
   */
  private void setDialogSize(AlertDialog dialog) {
    WindowManager.LayoutParams confirmParams = dialog.getWindow().getAttributes();
    confirmParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
    confirmParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
    dialog.getWindow().setAttributes(confirmParams);
  }

  private void share(int scene) {
    new WeChatShare(this).shareInvite(requestManager, scene);
  }

  private void submitFreeOrder() {
    // Only errcode 0 and 4006 are acted on in this override; any other code leaves the screen
    // unchanged.
    ApiClient.post("plays/package", buildRequestParams(), new ApiResponseHandler() {
      @Override
      public void onSuccess(int code, Header[] headers, JSONObject response) {
        super.onSuccess(code, headers, response);
        try {
          int errcode = response.getInt("errcode");
          if (errcode == 0) {
            showPaySuccessDialog();
          } else if (errcode == 4006) {
            // 余额不足，提示充值或分享
            showRechargeDialog();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void submitPaidOrder() {
    ApiClient.post("plays/package", buildRequestParams(), new ApiResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        try {
          // On errcode 0 this path shows a toast and finishes; other codes get no handling here.
          if (response.getInt("errcode") == 0) {
            CustomToast.makeText(PackageActivity.this, "成功", Toast.LENGTH_SHORT).show();
            finish();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Checks name, phone, region text and then detailed address, stopping at the first failure with
   * one toast. The address must be at least 10 characters after trimming, so 9 characters fail.
   */
  private boolean validateForm() {
    if (TextUtils.isEmpty(receiverInput.getText().toString().trim())) {
      CustomToast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
      return false;
    }
    if (TextUtils.isEmpty(mobileInput.getText().toString().trim())) {
      CustomToast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
      return false;
    }
    // This checks the shown region text, which comes from the extras in initViews or from the
    // picker, rather than the province, city and district fields.
    if (TextUtils.isEmpty(addressView.getText().toString().trim())) {
      CustomToast.makeText(this, "请输入所在地区", Toast.LENGTH_SHORT).show();
      return false;
    }
    if (TextUtils.isEmpty(locationInput.getText().toString().trim())
        || TextUtils.getTrimmedLength(locationInput.getText().toString()) < 10) {
      CustomToast.makeText(this, "请填写详细地址，不少于10个字", Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  private void showAddressPicker() {
    com.bigkoo.pickerview.OptionsPickerView pvOptions = new com.bigkoo.pickerview.OptionsPickerView.Builder(this, new com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3, View v) {
        // The three indices pick parallel entries from provinces, cities and areas. A city without
        // districts yields an empty string, so the text becomes just province plus city.
        String tx = provinces.get(options1).getPickerViewText()
            + cities.get(options1).get(options2)
            + areas.get(options1).get(options2).get(options3);
        province = provinces.get(options1).getPickerViewText();
        city = cities.get(options1).get(options2);
        district = areas.get(options1).get(options2).get(options3);
        addressView.setText(tx);
      }
    }
    ).setTextColorCenter(Color.BLACK)
        .setTextColorOut(Color.BLACK)
        .setContentTextSize(20)
        .build();
    pvOptions.setPicker(provinces, cities, areas);
    pvOptions.show();
  }

  private void loadProvinceData() {
    // Runs on the loader thread and fills cities and areas in place, then posts message 2 so that
    // dataReady is set.
    String JsonData = new AssetReader().readAssetFile(this, "province.json");
    ArrayList<JsonBean> jsonBean = parseProvinces(JsonData);
    provinces = jsonBean;
    for (int i = 0; i < jsonBean.size(); i++) {// 遍历省份
      ArrayList<String> CityList = new ArrayList<>(); // 该省的城市列表（第二级）
      ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();
      for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {// 遍历该省份的所有城市
        String CityName = jsonBean.get(i).getCityList().get(c).getName();
        CityList.add(CityName);// 添加城市
        ArrayList<String> City_AreaList = new ArrayList<>();
        // A city with no area list gets one empty string, so the third picker column has an entry
        // for every city index.
        if (jsonBean.get(i).getCityList().get(c).getArea() == null
            || jsonBean.get(i).getCityList().get(c).getArea().size() == 0) {
          City_AreaList.add("");
        } else {
          for (int a = 0; a < jsonBean.get(i).getCityList().get(c).getArea().size(); a++) {// 该城市对应地区所有数据
            City_AreaList.add(jsonBean.get(i).getCityList().get(c).getArea().get(a));
          }
        }
        Province_AreaList.add(City_AreaList);// 添加该省所有地区数据
      }
      cities.add(CityList);// 添加城市数据
      areas.add(Province_AreaList);// 添加地区数据
    }
    // Posted even after a parse error, in which case the lists hold only the entries parsed before
    // it.
    handler.sendEmptyMessage(2);
  }

  /**
   * Parses the JSON array entry by entry with Gson. On any exception it keeps the entries parsed
   * so far, posts message 3, which PackageHandler has no case for, and returns that list.
   */
  public ArrayList<JsonBean> parseProvinces(String result) {
    ArrayList<JsonBean> detail = new ArrayList<>();
    try {
      JSONArray data = new JSONArray(result);
      Gson gson = new Gson();
      for (int i = 0; i < data.length(); i++) {
        JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
        detail.add(entity);
      }
    } catch (Exception e) {
      e.printStackTrace();
      handler.sendEmptyMessage(3);
    }
    return detail;
  }

  private static class PackageHandler extends Handler {
    /**
     * The weak reference lets the activity be collected while a message is pending; a cleared
     * reference means the message is ignored. Message 2 is the only one that changes state.
     */
    private WeakReference<PackageActivity> activityRef;

    public PackageHandler(PackageActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      PackageActivity thisActivity = activityRef.get();
      if (thisActivity == null) {
        return;
      }
      switch (msg.what) {
        case 2:
          thisActivity.dataReady = true;
          break;
      }
    }
  }

}
