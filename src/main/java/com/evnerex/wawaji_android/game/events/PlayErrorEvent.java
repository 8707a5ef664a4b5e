package com.evnerex.wawaji_android.game.events;

/**
 * A server errcode or a connection-close code with its message; neither field is checked, so message may be null.
 */
public class PlayErrorEvent {
    public int code;
    public String message;

    public PlayErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
