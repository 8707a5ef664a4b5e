package com.evnerex.wawaji_android.game.state;

/**
 * The index wrapper.
 *
 *
 */

public class IndexBox {
    /**
     * The constructor always overwrites the -1 initializer; callers pass the index.
     */
    public int value = -1;

    public IndexBox(int _value) {
        value = _value;
    }
}
