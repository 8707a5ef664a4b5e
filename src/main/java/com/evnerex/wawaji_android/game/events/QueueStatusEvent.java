/*
 * Reports whether the player is in the queue and at which position. Both values are set together
 * by the constructor.
 */
package com.evnerex.wawaji_android.game.events;

public class QueueStatusEvent {
    public boolean inQueue = false;
    /**
     * Stored as given even when inQueue is false, so readers should check inQueue first.
     */
    public int position;

    /**
     * _inQueue is stored as inQueue; both fields stay publicly mutable.
     */
    public QueueStatusEvent(boolean _inQueue, int _position) {
        inQueue = _inQueue;
        position = _position;
    }
}
