/*
 * Holds a single long that the constructor sets. It is not checked for negative or zero values.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * One round-trip time of a claw control, in ms.
 *
 */

public class ControlRttEvent {
    /**
     * The constructor always overwrites the -1 initializer, so -1 is never seen.
     */
    public long rtt = -1;

    public ControlRttEvent(long _rtt) {
        rtt = _rtt;
    }
}
