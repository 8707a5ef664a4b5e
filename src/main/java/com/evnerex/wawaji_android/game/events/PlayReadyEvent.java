package com.evnerex.wawaji_android.game.events;

/**
 * Whether joining the queue succeeded.
 */
public class PlayReadyEvent {
    public boolean ready;

    public PlayReadyEvent(boolean ready) {
        this.ready = ready;
    }
}
