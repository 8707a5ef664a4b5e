// Stand-in for the claw machine SDK's player: a simulated machine per queue URL. Players queue on the URL; the first
// in line gets OnReady with READY_SECONDS to start; a started game reports OnTime(PLAY_SECONDS) and runs the
// machine's own clock; controlClaw 0-7 steer (each answered with its round trip, OnControlRTT) and 8 drops the claw,
// as does the clock running out. Each press moves the claw one step (left/right, up/down) from the start spot; the
// drop holds the prize when the claw stands over it (PRIZE_X, PRIZE_Y steps away), so the same moves give the same
// result. The machine reports the result of the play to the game server that gave the queue URL (POST
// machines/result {playid, result} on the URL's host), then tells the player (OnResult), closes the session
// (OnClose) and readies the next player. A player who quits is reported too (machines/close {playid}). Callbacks arrive
// on the thread that made the player.
package com.tencent.wawasdk;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TXWawaPlayer {
    public interface PlayerListener {
        void OnWait(int count);

        void OnReady(int count);

        void OnState(int state);

        void OnResult(boolean grabbed);

        void OnTime(int seconds);

        void OnClose(int closedBy, int errorCode, String errorInfo);

        void OnControlRTT(int rtt);
    }

    public static final int STATE_IDLE = 0, STATE_QUEUED = 1, STATE_READY = 2, STATE_PLAYING = 3, STATE_DROPPING = 4;
    public static final int CLOSED_BY_PLAYER = 0, CLOSED_BY_MACHINE = 1;
    private static final int READY_SECONDS = 10, PLAY_SECONDS = 30, DROP_MS = 3000;
    /** Where the prize lies, in steps right and up from where the claw starts. */
    private static final int PRIZE_X = 1, PRIZE_Y = 1;
    private static final Map<String, List<TXWawaPlayer>> queues = new HashMap<>();

    private final PlayerListener listener;
    private final Handler handler = new Handler();
    private List<TXWawaPlayer> queue;
    private int state = STATE_IDLE;
    private String playId, wsUrl;
    /** The claw's place in steps from the start; back to 0, 0 for each game. */
    private int clawX, clawY;
    private final Runnable readyTimeout = () -> close(CLOSED_BY_MACHINE, 2, "not started in time");
    private final Runnable timeUp = this::drop;

    public TXWawaPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    /** Answers the callback once in line, then tells the place in line (0 = next to play). */
    public void startQueue(final String playId, String wsUrl, final TXWawaCallBack callBack) {
        if (state != STATE_IDLE || TextUtils.isEmpty(playId) || TextUtils.isEmpty(wsUrl)) {
            final String error = state != STATE_IDLE ? "already in a session" : "no play id or url";
            handler.post(() -> callBack.onError(1, error));
            return;
        }
        this.playId = playId;
        this.wsUrl = wsUrl;
        queue = queues.get(wsUrl);
        if (queue == null) {
            queue = new ArrayList<>();
            queues.put(wsUrl, queue);
        }
        queue.add(this);
        setState(STATE_QUEUED);
        handler.post(() -> {
            callBack.onSuccess(playId);
            listener.OnWait(queue.indexOf(this));
        });
        if (queue.get(0) == this) {
            ready();
        }
    }

    private void ready() {
        setState(STATE_READY);
        handler.post(() -> listener.OnReady(READY_SECONDS));
        handler.postDelayed(readyTimeout, READY_SECONDS * 1000);
    }

    /** Takes one credit and starts the clock; only when ready. */
    public void startGame(final TXWawaCallBack callBack) {
        if (state != STATE_READY) {
            handler.post(() -> callBack.onError(2, "not ready"));
            return;
        }
        handler.removeCallbacks(readyTimeout);
        setState(STATE_PLAYING);
        clawX = 0;
        clawY = 0;
        handler.post(() -> {
            callBack.onSuccess(1);
            listener.OnTime(PLAY_SECONDS);
        });
        handler.postDelayed(timeUp, PLAY_SECONDS * 1000);
    }

    /** 0/1 left press/release, 2/3 right, 4/5 up, 6/7 down, 8 drop; ignored unless playing. */
    public void controlClaw(int command) {
        if (state != STATE_PLAYING) {
            return;
        }
        final long sent = SystemClock.uptimeMillis();
        if (command == 0 || command == 2) {
            clawX += command == 0 ? -1 : 1;
        } else if (command == 4 || command == 6) {
            clawY += command == 4 ? 1 : -1;
        } else if (command == 8) {
            drop();
        }
        handler.post(() -> listener.OnControlRTT((int) (SystemClock.uptimeMillis() - sent)));
    }

    private void drop() {
        handler.removeCallbacks(timeUp);
        setState(STATE_DROPPING);
        final boolean grabbed = clawX == PRIZE_X && clawY == PRIZE_Y;
        final String report = "playid=" + playId + "&result=" + (grabbed ? 1 : 0);
        final String reportUrl = wsUrl.replaceFirst("^ws", "http").replaceFirst("^(https?://[^/]+/).*", "$1machines/result");
        new Thread(() -> {
            report(reportUrl, report);
            handler.postDelayed(() -> {
                if (state == STATE_DROPPING) {
                    listener.OnResult(grabbed);
                    close(CLOSED_BY_MACHINE, 0, "game over");
                }
            }, DROP_MS);
        }).start();
    }

    /** The server that gave the queue URL hears the result; a server that cannot be reached does not. */
    private static void report(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            connection.getInputStream().close();
            connection.disconnect();
        } catch (Exception e) {
            // Nothing to tell: the player still gets the result.
        }
    }

    /** Leaves the line or the machine, which the game server hears; a drop under way is not reported any more. */
    public void quitGame() {
        if (state == STATE_IDLE) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        final String closeUrl = wsUrl.replaceFirst("^ws", "http").replaceFirst("^(https?://[^/]+/).*", "$1machines/close");
        final String form = "playid=" + playId;
        new Thread(() -> report(closeUrl, form)).start();
        close(CLOSED_BY_PLAYER, 0, "closed by player");
    }

    private void close(final int closedBy, final int errorCode, final String errorInfo) {
        handler.removeCallbacks(readyTimeout);
        handler.removeCallbacks(timeUp);
        boolean wasFirst = queue.indexOf(this) == 0;
        queue.remove(this);
        setState(STATE_IDLE);
        handler.post(() -> listener.OnClose(closedBy, errorCode, errorInfo));
        for (int i = 0; i < queue.size(); i++) {
            final TXWawaPlayer next = queue.get(i);
            if (i == 0 && wasFirst) {
                next.ready();
            } else {
                final int place = i;
                next.handler.post(() -> next.listener.OnWait(place));
            }
        }
    }

    private void setState(final int newState) {
        state = newState;
        handler.post(() -> listener.OnState(newState));
    }
}
