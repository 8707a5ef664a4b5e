/*
 * A single public boolean that the constructor sets; subscribers read success directly off the
 * posted object.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * Whether the claw held a toy.
 *
 *
 */
public class CatchResultEvent {
    /**
     * Mutable holder; the constructor always overwrites the false initializer.
     */
    public boolean success = false;

    public CatchResultEvent(boolean success) {
        this.success = success;
    }
}
