/*
 * Runs the game hall screen, made of three parts: a header showing the user's name, coins, avatar,
 * mail count and bag; a promotions banner carousel; and a tab strip over a ViewPager of room
 * categories. View creation first fills the header from cached user info, then requests banners
 * and categories. Each onResume refreshes the coin balance and mailbox count from the server. Push
 * broadcasts whose extras carry msg_type "winshare" play a sliding message, and a BonusEvent from
 * EventBus counts the coin label upward. The EventBus registration from onCreate and the broadcast
 * receiver from onCreateView are both released in onDestroy.
 */
package com.evnerex.wawaji_android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.MailListActivity;
import com.evnerex.wawaji_android.activities.PersonalActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.RechargeActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.events.BonusEvent;
import com.evnerex.wawaji_android.fragments.adapters.HallViewPagerAdapter;
import com.evnerex.wawaji_android.jpush.LocalBroadcastHelper;
import com.evnerex.wawaji_android.jpush.MessageReceiver;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.CircleTransform;
import com.evnerex.wawaji_android.utils.GlideImageLoader;
import com.evnerex.wawaji_android.utils.GlideUtils;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.views.MyTabLayout;
import com.loopj.android.http.RequestParams;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 游戏大厅
 * </p>
 */
public class HallFragment extends BaseFragment implements
        View.OnClickListener, OnBannerListener {
    /**
     * Static, so it is shared by all instances: onResume sets it and onPause clears it, and it can
     * be read from outside through the class.
     */
    public static boolean resumed;//判断是否在大厅界面
    private MessageReceiver messageReceiver;//预计用于捕捉远程推送，播放中奖动画
    private AnimatorSet messageAnimator;//中奖(摘娃娃成功)动画
    private RequestManager requestManager;
    private View messageWrapper;//中奖消息提示的容器
    private TextView nameView;//昵称
    private TextView coinView;//游戏币
    private View avatarWrapper;//头像包装器
    private ImageView coinIconView;//金币图标
    private ImageView coinBonusView;
    private ImageView avatarView;//头像
    private ImageView coinAddView;//金币加号，点击充值
    private ImageView mailView;//邮件
    private ImageView bagView;//背包
    private TextView messageCountView;//邮件的数字
    private ImageView messageBgView;//邮件数字背景图
    private Banner banner;//广告图
    /**
     * images and links are parallel lists rebuilt together in loadBanners. OnBannerClick looks up
     * links by carousel position, so both lists must keep the same order and length.
     */
    private ArrayList<String> images;//广告图片网址
    private ArrayList<String> links;//广告图片点击的目标页面链接
    /**
     * Holds the "bg" of the last banner whose id is "2" in the latest response; it is never
     * cleared between loads.
     */
    private String upayBackground;//UpayInviteActivity页面的背景图
    private Listener listener;//和Activity通讯使用的监听器
    private MyTabLayout tabLayout;//房间类型栏目标题
    private ViewPager viewPager;
    /**
     * The activity's manager, not this fragment's child manager, backs the page fragments.
     */
    public FragmentManager fragmentManager;//界面管理器
    private HallViewPagerAdapter pagerAdapter;//界面适配器
    /**
     * The requested tab index, kept as a string. It is applied once when the categories arrive and
     * then reset to "0".
     */
    private String roomType = "0"; //哪个房间

    public HallFragment() {
    }

    /**
     * Stores roomType under "roomtype", which onCreate reads back.
     */
    public static HallFragment newInstance(String roomType) {
        HallFragment fragment = new HallFragment();
        Bundle args = new Bundle();
        args.putString("roomtype", roomType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            // If the arguments lack "roomtype", this becomes null, which selectRoom ignores.
            roomType = getArguments().getString("roomtype");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hall, container, false);
        messageWrapper = view.findViewById(R.id.global_wrapper);
        nameView = (TextView) view.findViewById(R.id.hall_header_user_name);
        coinView = (TextView) view.findViewById(R.id.hall_header_coin_count);
        avatarWrapper =  view.findViewById(R.id.avatar_wrapper);
        avatarView = (ImageView) view.findViewById(R.id.hall_header_avatar_default);
        coinAddView = (ImageView) view.findViewById(R.id.hall_header_coin_add);
        coinBonusView = (ImageView) view.findViewById(R.id.hall_header_coin_gb);
        coinIconView = (ImageView) view.findViewById(R.id.hall_header_coin_icon);
        mailView = (ImageView) view.findViewById(R.id.hall_header_mail);
        bagView = (ImageView) view.findViewById(R.id.hall_header_bag);
        messageCountView = (TextView) view.findViewById(R.id.hall_header_message_count);
        messageBgView = (ImageView) view.findViewById(R.id.hall_header_message_count_bg);
        banner = (Banner) view.findViewById(R.id.banner);
        tabLayout = (MyTabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        fragmentManager = getActivity().getSupportFragmentManager();
        // Holds no pages until loadCategories supplies them.
        pagerAdapter = new HallViewPagerAdapter(fragmentManager, new JSONArray());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The Glide manager tied to this fragment, used for the avatar and for the banner image
        // loader.
        requestManager = Glide.with(this);
        try {
            // Fills the header from the cached user JSON before any request returns. A missing
            // "coin" or "avatar" throws and skips the avatar load, while a missing name shows
            // "userName".
            JSONObject json = PreferenceHelper.getJson(getActivity(), "current_user_info");
            if (json != null) {
                nameView.setText(json.optString("name", "userName"));
                coinView.setText(json.getString("coin"));
                GlideUtils.loadImage(requestManager, RequestOptions
                        .bitmapTransform(new CircleTransform()), json.getString("avatar"), avatarView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bindClickListeners();
        LogUtils.logError(HallFragment.class.getSimpleName(), "roomtype:" + roomType);

        // Created before loadBanners because its callback clears and refills these lists.
        images = new ArrayList<>();
        links = new ArrayList<>();
        loadBanners();

        // The listener shows the message container when the animation starts and hides it again on
        // end or cancel.
        messageAnimator = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.animator.global_msg_anim);
        messageAnimator.setTarget(messageWrapper);
        messageAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                messageWrapper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                messageWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        registerMessageReceiver();
        loadCategories();
        return view;
    }

    //加载所有房间类型
    private void loadCategories() {
        RequestParams params = new RequestParams();
        ApiClient.post("rooms/categories", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A missing "data" throws here, leaving the pager empty and the requested tab
                    // unselected.
                    JSONArray data = response.getJSONArray("data");
                    pagerAdapter.setPages(data);
                    // More than three categories, for example four, make the tabs scroll; three or
                    // fewer are fixed and share the width.
                    if (data.length() > 3) {
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    } else {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    }
                    // Must run after setPages so that getCount includes the new pages. The reset
                    // means a later view recreation selects tab 0 instead.
                    selectRoom(roomType);
                    roomType = "0";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //通过type选择对应的房间
    public void selectRoom(String type) {
        // Treats type as a tab index. With five pages, "2" selects the third tab, "7" and "-1" are
        // ignored, and a non-numeric value is logged and ignored.
        if (TextUtils.isEmpty(type)) return;
        int count = pagerAdapter.getCount();
        try {
            int index = Integer.parseInt(type);
            if (index < 0 || index >= count) return;
            viewPager.setCurrentItem(index);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    //注册远程推送广播，意在动画提示用户抓到了娃娃
    public void registerMessageReceiver() {
        // Only extras JSON whose msg_type is "winshare" trigger the message. message is then shown
        // as its text. Extras that fail to parse are logged and dropped.
        messageReceiver = new MessageReceiver() {
            @Override
            public void onMessage(String message, String extras) {
                try {
                    JSONObject json = new JSONObject(extras);
                    int msgCount = json.length();
                    if (msgCount > 0 && json.has("msg_type")) {
                        String msgType = json.getString("msg_type");
                        if ("winshare".equals(msgType)) {
                            showWinShare(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1000);
        intentFilter.addAction("com.evnerex.wawaji_android.MESSAGE_RECEIVED_ACTION");
        // Registered on each onCreateView call and unregistered in onDestroy.
        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(messageReceiver, intentFilter);
    }

    //摘到娃娃提示
    private void showWinShare(String message) {
        // Cancelling first fires onAnimationCancel, which hides the container; start then shows it
        // again, so a new message replays the animation from its beginning with the new text.
        if (messageAnimator.isRunning()) {
            messageAnimator.cancel();
        }
        TextView textView = (TextView) messageWrapper.findViewById(R.id.message);
        textView.setText(message);
        messageAnimator.start();
    }



    @Override
    public void refresh() {
        super.refresh();
        // Only the banners are reloaded here; categories are loaded only on view creation.
        loadBanners();
    }

    //加载广告条信息
    private void loadBanners() {
        RequestParams params = new RequestParams();
        params.put("banner", 1);
        ApiClient.post("promotions/showlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The lists are cleared before parsing, so a response missing a field leaves
                    // them partly rebuilt and skips the carousel restart below.
                    images.clear();
                    links.clear();
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        images.add(array.getJSONObject(i).getString("banner"));
                        String id = array.getJSONObject(i).getString("id");
                        // Ids "1" and "2" store the id itself as a marker that OnBannerClick turns
                        // into a screen; every other id stores its "viewurl".
                        if ("1".equals(id)) {
                            links.add("1");
                        } else if ("2".equals(id)) {
                            links.add("2");
                            upayBackground = array.getJSONObject(i).getString("bg");
                        } else {
                            links.add(array.getJSONObject(i).getString("viewurl"));
                        }
                    }
                    // Restarts the carousel with the rebuilt images and routes taps to
                    // OnBannerClick.
                    banner.setImages(images)
                            .setImageLoader(new GlideImageLoader(requestManager))
                            .setOnBannerListener(HallFragment.this)
                            .start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every header view shares this fragment's onClick, which routes by view id.
     */
    private void bindClickListeners() {
        nameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        avatarWrapper.setOnClickListener(this);
        coinIconView.setOnClickListener(this);
        coinBonusView.setOnClickListener(this);
        coinView.setOnClickListener(this);
        coinAddView.setOnClickListener(this);
        mailView.setOnClickListener(this);
        bagView.setOnClickListener(this);
        messageBgView.setOnClickListener(this);
        messageCountView.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener; any other host fails at attach with a
        // RuntimeException.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BonusEvent event) {
        // Counts the coin label up to event.coin, starting event.bonus below it, one step every 50
        // ms on a Timer thread. With coin 120 and bonus 5 it shows 115 through 120, and the tick
        // that computes 121 cancels the timer. A negative bonus cancels on the first tick. Ticks
        // that run while the fragment has no activity still advance the counter but leave the
        // label unchanged.
        final int end = event.coin;
        final int start = event.bonus;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int counter = 0;
            @Override
            public void run() {
                final int value = end - start + counter;
                if (value > end) {
                    timer.cancel();
                    return;
                }
                counter++;
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text goes through runOnUiThread because TimerTask runs off the main
                        // thread.
                        coinView.setText(value + "");
                    }
                });
            }
        }, 50, 50);
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        // Refreshes the balance on each resume and writes it back into the cached user JSON, so
        // the next onCreateView starts from it. A missing coin leaves both the label and the cache
        // unchanged.
        RequestParams params = new RequestParams();
        ApiClient.post("users/coin", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String coin = data.getString("coin");
                    JSONObject userInfo = PreferenceHelper.getJson(getContext(), "current_user_info");
                    if(userInfo != null){
                        userInfo.put("coin", coin);
                        PreferenceHelper.putJson(getContext(), "current_user_info", userInfo);
                    }
                    coinView.setText(coin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        RequestParams params2 = new RequestParams();
        ApiClient.post("users/mailbox", params2, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String count = data.getString("mailbox");
                    // An empty or "0" mailbox count hides both the number and its background; any
                    // other string is shown as is.
                    if("".equals(count) || "0".equals(count)) {
                        messageCountView.setVisibility(View.INVISIBLE);
                        messageBgView.setVisibility(View.INVISIBLE);
                    } else {
                        messageCountView.setVisibility(View.VISIBLE);
                        messageBgView.setVisibility(View.VISIBLE);
                        messageCountView.setText(count);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The type the host activity must implement; it declares no methods.
     */
    public interface Listener {
    }

    @Override
    public void onClick(View v) {
        // The name and avatar views open PersonalActivity, any coin view opens RechargeActivity,
        // the mail icon or its badge opens MailListActivity, and the bag opens BagListActivity.
        switch (v.getId()) {
            case R.id.hall_header_user_name:
            case R.id.hall_header_avatar_default:
            case R.id.avatar_wrapper:
                startActivity(new Intent(getContext(), PersonalActivity.class));
                break;
            case R.id.hall_header_coin_count:
            case R.id.hall_header_coin_icon:
            case R.id.hall_header_coin_gb:
            case R.id.hall_header_coin_add:
                startActivity(new Intent(getContext(), RechargeActivity.class));
                break;
            case R.id.hall_header_mail:
            case R.id.hall_header_message_count:
            case R.id.hall_header_message_count_bg:
                startActivity(new Intent(getContext(), MailListActivity.class));
                break;
            case R.id.hall_header_bag:
                startActivity(new Intent(getContext(), BagListActivity.class));
                break;
        }
    }

    //广告条点击事件
    @Override
    public void OnBannerClick(int position) {
        String link = links.get(position);
        if ("1".equals(link)) {
            Intent intent1 = new Intent(getContext(), InviteActivity.class);
            startActivity(intent1);
        } else if ("2".equals(link)) {
            Intent intent1 = new Intent(getContext(), UpayInviteActivity.class);
            // "bg" is added only when a banner load has stored one.
            if (!TextUtils.isEmpty(upayBackground)) {
                intent1.putExtra("bg", upayBackground);
            }
            startActivity(intent1);
        } else {
            Intent intent = new Intent(getContext(), PromotionActivity.class);
            // Unlike the list screen, banner URLs pass through ApiClient.appendCommonQuery before
            // reaching PromotionActivity.
            intent.putExtra("url", ApiClient.appendCommonQuery(link));
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Autoplay runs only between onStart and onStop.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    @Override
    public void onDestroy() {
        // Releases both registrations, the EventBus one made in onCreate and the receiver made in
        // onCreateView.
        EventBus.getDefault().unregister(this);
        LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
}
