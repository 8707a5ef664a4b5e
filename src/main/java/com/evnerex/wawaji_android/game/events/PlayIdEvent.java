package com.evnerex.wawaji_android.game.events;

/**
 * The play id of the round that startcatch began.
 */
public class PlayIdEvent {
    public String playId;

    public PlayIdEvent(String playId) {
        this.playId = playId;
    }
}
