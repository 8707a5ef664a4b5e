/*
 * Shows the login screen and turns either a WeChat authorization code or a fixed guest identifier
 * into a session token through one register request. On create it registers with EventBus, wires
 * the WeChat, agreement and guest controls, and asks a system init endpoint whether the guest
 * control should be shown. A WeChat tap only sends an auth request to the WeChat app; the code
 * comes back later as a WechatAuthEvent and takes the same register path as guest login. A
 * successful register stores the token in preferences, opens MainActivity and closes this screen.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.BaseHttp;
import com.evnerex.wawaji_android.events.WechatAuthEvent;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Set true in onCreate and false in onDestroy, so it is true for the whole life of an
	 * instance, not only while the screen is in the foreground.
	 */
	public static boolean isVisible = false;
	/**
	 * Built anew on every WeChat tap in sendWechatAuth.
	 */
	private IWXAPI wxApi;
	private TextView guestButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isVisible = true;
		setContentView(R.layout.activity_login);
		// The same immersive fullscreen flags are reapplied in onResume.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

		ImageView wxLoginIcon = (ImageView) findViewById(R.id.login_wechat_button);
		wxLoginIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWechatAuth();
			}
		});
		
		TextView agreement = (TextView) findViewById(R.id.agree_2);
		agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PromotionActivity.class);
				intent.putExtra("url", "https://h5.prizegame.example/protocol.html");
				startActivity(intent);
			}
		});
		
		// Must happen before any WechatAuthEvent is posted, or onEvent never receives the auth
		// code; it is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		this.guestButton = (TextView)findViewById(R.id.guest);
		this.guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAsGuest();
			}
		});
		// Runs after guestButton is assigned, because its response callback sets that view's
		// visibility.
		this.initSystem();
	}
	
	/**
	 * Sends a fixed unionid in place of a WeChat code, so every guest shares that one identity
	 * with the server.
	 */
	private void loginAsGuest() {
		RequestParams params = new RequestParams();
		params.put("unionid", "IAMGUEST001");
		this.wxRegister(params);
	}
	
	/**
	 * The caller puts in the identity field, either "code" or "unionid". This method adds device
	 * and app fields and sends them as a JSON body. On errcode 0 the token is saved and
	 * MainActivity opens. Any other errcode shows a toast and logs the response. A JSON parse
	 * error is only printed, and the user stays on this screen.
	 */
	private void wxRegister(RequestParams params) {
		Context context = BaseApplication.getContext();
		params.put("devid", DeviceUtils.getDeviceId(context));
		params.put("devtype", "2");
		params.put("appid", "com.prizegame.clawmachine_android");
		params.put("appver", ApiClient.getAppVersion(context));
		params.put("regtype", 1);
		// Enable JSON POST payload
		params.setUseJsonStreamer(true);
		
		BaseHttp.send("https://api.prizegame.example/users/wxregister", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// For example, {"errcode":0,"data":{"token":"t1"}} stores "t1" under the
					// "token" key.
					if (response.getInt("errcode") == 0) {
						JSONObject data = response.getJSONObject("data");
						String token = data.getString("token");

						PreferenceHelper.putString(LoginActivity.this, "token", token);
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						// Finishing removes the login screen from the back stack, so Back from
						// MainActivity does not return here.
						finish();
					} else {
						CustomToast.makeText(LoginActivity.this, "登录出错", Toast.LENGTH_SHORT).show();
						ApiClient.postErrorLog(response, "users/wxregister");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends the same device and app fields plus a store type. A response with data.v equal to 1
	 * shows the guest control, and any other value hides it. If the request fails or "data" is
	 * missing, the control keeps its layout default.
	 */
	private void initSystem() {
		RequestParams params = new RequestParams();
		params.put("devid", DeviceUtils.getDeviceId(this));
		params.put("devtype", "2");
		params.put("appid", "com.prizegame.clawmachine_android");
		params.put("appver", ApiClient.getAppVersion(this));
		params.put("storetype", "xiaomi");
		// Enable JSON POST payload
		params.setUseJsonStreamer(true);
		
		BaseHttp.send("https://api.prizegame.example/system/init", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					JSONObject data = response.getJSONObject("data");
					int v = data.getInt("v");
					if (v == 1) {
						LoginActivity.this.guestButton.setVisibility(View.VISIBLE);
					}
					else {
						LoginActivity.this.guestButton.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super stops events from reaching an activity that is being
		// destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		isVisible = false;
	}

	/**
	 * Stops with a toast when the WeChat app is not installed. Otherwise it sends an auth request
	 * with the userinfo scope. The result does not return here; it arrives later through onEvent.
	 */
	private void sendWechatAuth() {
		wxApi = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		if (wxApi != null && !wxApi.isWXAppInstalled()) {
			CustomToast.makeText(LoginActivity.this, "您还未安装微信客户端", Toast.LENGTH_LONG).show();
			return;
		}

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		wxApi.sendReq(req);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * MAIN thread mode delivers the event on the UI thread, so the register request and its UI
	 * work start there. The event's code becomes the "code" parameter.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
	public void onEvent(WechatAuthEvent event) {
		RequestParams params = new RequestParams();
		params.put("code", event.code);

		this.wxRegister(params);
	}
}
