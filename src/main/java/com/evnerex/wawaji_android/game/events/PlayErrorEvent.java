/*
 * Groups an error code with its message so one event carries both to subscribers.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * Mutable public pair; neither field is checked, so message may be null.
 */
public class PlayErrorEvent {
    public int code;
    public String message;

    public PlayErrorEvent(int _code, String _message) {
        code = _code;
        message = _message;
    }
}
