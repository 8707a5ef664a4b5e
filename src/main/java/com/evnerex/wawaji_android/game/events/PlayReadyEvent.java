/*
 * ready is true when the queue join succeeded and false when it failed.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * Whether joining the queue succeeded.
 *
 *
 */

public class PlayReadyEvent {
    /**
     * Mutable boolean holder; the constructor sets the starting ready directly.
     */
    public boolean ready;

    public PlayReadyEvent(boolean _ready) {
        ready = _ready;
    }
}
