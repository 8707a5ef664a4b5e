package com.evnerex.wawaji_android.game.state;

/**
 * The long wrapper.
 *
 */

public class LongBox {
    /**
     * The constructor always overwrites the -1 initializer, so -1 is never seen.
     */
    public long value = -1;

    public LongBox(long _value) {
        value = _value;
    }
}
