package com.evnerex.wawaji_android.game.events;

/**
 * The queue position, posted on every wait notice; inQueue is false when no one waits ahead.
 */
public class QueueStatusEvent {
    public boolean inQueue = false;
    public int position;

    public QueueStatusEvent(boolean inQueue, int position) {
        this.inQueue = inQueue;
        this.position = position;
    }
}
