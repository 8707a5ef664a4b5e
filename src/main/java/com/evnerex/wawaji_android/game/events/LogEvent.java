package com.evnerex.wawaji_android.game.events;

/**
 * One line for the game log.
 */
public class LogEvent {
    public String text;

    public LogEvent(String text) {
        this.text = text;
    }
}
