/*
 * A plain string holder posted for the log view to show.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * One line for the game log.
 *
 *
 */

public class LogEvent {
    /**
     * Stored without a null check; text may be reassigned at any time.
     */
    public String text;

    public LogEvent(String _text) {
        text = _text;
    }
}
