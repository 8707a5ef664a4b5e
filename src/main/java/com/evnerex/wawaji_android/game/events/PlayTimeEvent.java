package com.evnerex.wawaji_android.game.events;

/**
 * The seconds left to play this round.
 */
public class PlayTimeEvent {
    public int time;

    public PlayTimeEvent(int time) {
        this.time = time;
    }
}
