/*
 * A plain holder; subscribers copy playId out when they receive the event.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * The play id of the round that startcatch began.
 *
 *
 */

public class PlayIdEvent {
    /**
     * Stored without a null check; playId may be reassigned at any time.
     */
    public String playId;

    public PlayIdEvent(String _playId) {
        playId = _playId;
    }
}
