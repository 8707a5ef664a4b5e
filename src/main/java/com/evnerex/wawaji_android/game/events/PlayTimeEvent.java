/*
 * One public int; nothing checks that time is positive.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * The seconds left to play this round.
 *
 */

public class PlayTimeEvent {
    /**
     * Mutable int holder with no default; the constructor sets the only time.
     */
    public int time;

    public PlayTimeEvent(int _time) {
        time = _time;
    }
}
