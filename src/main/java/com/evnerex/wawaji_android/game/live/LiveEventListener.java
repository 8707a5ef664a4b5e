/*
 * Callbacks for room enter, switch and quit, errors, and first-frame delay.
 */
package com.evnerex.wawaji_android.game.live;

public interface LiveEventListener {
    void onEnterRoom();
    void onSwitchRoom();
    void onQuitRoom();
    void onError(LiveException e);
    void onFirstFrame(int costTime);

}
