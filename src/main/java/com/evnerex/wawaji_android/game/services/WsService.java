/*
 * Runs claw-machine rounds for bound clients. A round starts with a server request that returns a
 * socket URL and play id, which are handed to the TXWawaPlayer to join the queue; the client then
 * starts the game, steers and drops the claw, and waits for the result. Player callbacks and the
 * HTTP and queue outcomes become EventBus events and DataReporter records. The player is built
 * once in onCreate and shared by every binder call. rttList collects the current round's control
 * round-trip samples for the average reported with the result. Server reply errors and connection
 * close both end in one PlayErrorEvent path.
 */
package com.evnerex.wawaji_android.game.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evnerex.wawaji_android.game.events.CatchResultEvent;
import com.evnerex.wawaji_android.game.events.PlayReadyEvent;
import com.evnerex.wawaji_android.game.events.QueueStatusEvent;
import com.evnerex.wawaji_android.game.events.GameStartEvent;
import com.evnerex.wawaji_android.game.events.ConnectRoomEvent;
import com.evnerex.wawaji_android.game.events.PlayTimeEvent;
import com.evnerex.wawaji_android.game.events.PlayErrorEvent;
import com.evnerex.wawaji_android.game.events.ControlRttEvent;
import com.evnerex.wawaji_android.game.events.LogEvent;
import com.evnerex.wawaji_android.game.events.PlayIdEvent;
import com.evnerex.wawaji_android.game.util.DataReporter;
import com.evnerex.wawaji_android.game.util.ToastUtil;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.loopj.android.http.RequestParams;
import com.tencent.wawasdk.TXWawaCallBack;
import com.tencent.wawasdk.TXWawaPlayer;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that owns one TXWawaPlayer and passes each player callback on as a state object
 * through EventBus.getDefault().post. Clients drive rounds through GameBinder.
 */
public class WsService extends Service {

    /**
     * Created in onCreate, which Android runs before onBind, so binder calls made after binding
     * see it set; quit, moveClaw and grabClaw also check it for null.
     */
    private TXWawaPlayer player;
    private GameBinder binder = new GameBinder();

    /**
     * Control round-trip samples from OnControlRTT; cleared only by startRound, so the average in
     * OnResult covers the samples since the last round began.
     */
    private ArrayList<Integer> rttList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("WsService", "onBind: ");
        // Every bind returns the same GameBinder, so all clients drive the one shared player.
        return binder;
    }

    private void initPlayer() {
        player = new TXWawaPlayer(new TXWawaPlayer.PlayerListener() {
            @Override
            public void OnWait(int count) {

                // A toast appears only while others are ahead, but the event below is posted on
                // every call, e.g. count 3 gives QueueStatusEvent(true, 3) and count 0 gives
                // (false, 0).
                if (count > 0) {
                    ToastUtil.show("排队等待中人数：" + count + "\n");
                }

                EventBus.getDefault().post(new QueueStatusEvent(count > 0, count));
                DataReporter.getInstance().info("queue_num", count, "");
            }

            @Override
            public void OnReady(int count) {
                EventBus.getDefault().post(new GameStartEvent(count));
            }

            @Override
            public void OnState(int state) {
                // State changes are only logged; no event is posted for them.
                LogUtils.logError(WsService.class.getSimpleName(), "OnState:" + state);
            }

            @Override
            public void OnResult(boolean grabbed) {
                // Truncated integer mean of this round's samples: 30, 45 and 50 sum to 125 and
                // give 41; with no samples the reported value stays 0 and no division happens.
                int averageRtt = 0;
                if (rttList.size() > 0) {
                    int totalRtt = 0;
                    for (Integer rtt : rttList) {
                        totalRtt += rtt;
                    }
                    averageRtt = totalRtt / rttList.size();
                }
                DataReporter.getInstance().info("control_rtt", averageRtt, "");
                DataReporter.getInstance().info("catch_result", grabbed ? 1 : 0, "");
                EventBus.getDefault().post(new CatchResultEvent(grabbed));
            }

            @Override
            public void OnTime(int seconds) {
                EventBus.getDefault().post(new PlayTimeEvent(seconds));
            }

            @Override
            public void OnClose(int closedBy, int errorCode, String errorInfo) {
                // closedBy and errorCode are packed into the message text with errorInfo, then the
                // close is surfaced the same way as a failed startcatch request.
                DataReporter.getInstance().error("connection_close", errorCode, "type:" + closedBy + "| code:" + errorCode + "| " + errorInfo);

                onRequestError(errorCode, errorInfo);
            }

            @Override
            public void OnControlRTT(int rtt) {
                // Each sample is kept for the end-of-round average as well as posted at once.
                rttList.add(rtt);
                EventBus.getDefault().post(new ControlRttEvent(rtt));
            }

        });
    }

    /**
     * Asks the server for a socket URL and play id for the room, then queues the player with them;
     * results reach clients only as events and reports, never as a return value.
     */
    private void startCatch(int roomId) {

        DataReporter.getInstance().info("get_ws_begin", 0, "");
        RequestParams params = new RequestParams();
        params.put("roomid", new Integer(roomId));

        ApiClient.post("rooms/startcatch", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errcode = response.getInt("errcode");
                    // errcode 0 means success; any other value sends the server's errdesc to
                    // onRequestError.
                    if (errcode == 0) {
                        EventBus.getDefault().post(new LogEvent("获取URL成功:"+response.toString()));
                        JSONObject data = response.getJSONObject("data");
                        String wsurl = data.getString("wsurl");
                        String playId = data.getString("playid");
                        EventBus.getDefault().post(new LogEvent("playid:"+playId));
                        EventBus.getDefault().post(new PlayIdEvent(playId));
                        // Stored before the get_ws_end and queue reports so that those and every
                        // later report carry this weburl and playid.
                        DataReporter.getInstance().setPlayInfo(wsurl, playId);
                        DataReporter.getInstance().info("get_ws_end", 0, "");
                        DataReporter.getInstance().info("queue_begin", 0, "");
                        // Queue success or failure reaches clients as PlayReadyEvent(true or
                        // false) and closes the queue_begin record with a matching queue_end info
                        // or error.
                        player.startQueue(playId, wsurl, new TXWawaCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                EventBus.getDefault().post(new LogEvent("排队成功"));
                                EventBus.getDefault().post(new PlayReadyEvent(true));
                                Log.d("WsService", "startQueue onSuccess");

                                DataReporter.getInstance().info("queue_end", 0, "");
                            }

                            @Override
                            public void onError(int errorCode, String errorInfo) {
                                EventBus.getDefault().post(new LogEvent("排队失败"));
                                EventBus.getDefault().post(new PlayReadyEvent(false));
                                Log.d("WsService", "startQueue onError");

                                DataReporter.getInstance().error("queue_end", errorCode, errorInfo);
                            }
                        });
                    } else {
                        String errdesc = response.getString("errdesc");
                        onRequestError(errcode, errdesc);
                    }
                } catch (JSONException e) {
                    // A reply missing any expected field ends here with only a stack trace; no
                    // event is posted, and if this happens before startQueue the player is not
                    // queued.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shared error path for both a non-zero errcode from the server and a closed player
     * connection.
     */
    private void onRequestError(int errorCode, String errorMsg) {
        EventBus.getDefault().post(new PlayErrorEvent(errorCode, errorMsg));
    }

    /**
     * Client-facing handle returned from onBind; its methods act on the service's player and
     * rttList.
     */
    public class GameBinder extends Binder {

        public void startRound(int mRoomId) {
            // Clearing first keeps samples from an earlier round out of this round's average.
            rttList.clear();
            startCatch(mRoomId);
        }

        public void quit() {
            if (player != null) {
                player.quitGame();
            }
        }

        /**
         * coin_end is reported on both outcomes. On success, data is cast to Integer and delivered
         * as a ConnectRoomEvent.
         */
        public void startCoinGame() {
            DataReporter.getInstance().info("coin_begin", 0, "");
            player.startGame(new TXWawaCallBack() {
                @Override
                public void onSuccess(Object data) {
                    onCoinResult((Integer) data);
                }

                public void onCoinResult(Integer coins) {
                    DataReporter.getInstance().info("coin_end", 0, "");
                    EventBus.getDefault().post(new ConnectRoomEvent(coins));
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                    // A failure is only reported; no ConnectRoomEvent or other event is posted.
                    DataReporter.getInstance().error("coin_end", errorCode, errorInfo);
                }
            });
        }

        /**
         * Each direction maps to a pair of controlClaw codes, the first sent on press and the next
         * on release, e.g. "r" pressed sends 2 and released sends 3. Any other string matches no
         * case and sends nothing; a null direction throws NullPointerException at the switch.
         */
        public void moveClaw(String direction, boolean press) {
            if (player == null) {
                return;
            }
            // u:上l:左d:下r：右
            switch (direction) {
                case "l":
                    if (press) {
                        player.controlClaw(0);
                    } else {
                        player.controlClaw(1);
                    }
                    break;
                case "r":
                    if (press) {
                        player.controlClaw(2);
                    } else {
                        player.controlClaw(3);
                    }
                    break;
                case "u":
                    if (press) {
                        player.controlClaw(4);
                    } else {
                        player.controlClaw(5);
                    }
                    break;
                case "d":
                    if (press) {
                        player.controlClaw(6);
                    } else {
                        player.controlClaw(7);
                    }
                    break;
            }
        }

        public void grabClaw() {
            if (player != null) {
                // Code 8 follows the last direction pair and is sent once, with no release code.
                player.controlClaw(8);
            }
        }
    }
}
