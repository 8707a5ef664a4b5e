package com.evnerex.wawaji_android.game.events;

/**
 * Whether the claw held a toy.
 */
public class CatchResultEvent {
    public boolean success = false;

    public CatchResultEvent(boolean success) {
        this.success = success;
    }
}
