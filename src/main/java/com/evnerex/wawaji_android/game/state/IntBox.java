package com.evnerex.wawaji_android.game.state;

/**
 * The int wrapper.
 *
 */

public class IntBox {
    /**
     * The constructor always overwrites the 0 initializer; value stays mutable.
     */
    public int value = 0;

    public IntBox(int _value) {
        value = _value;
    }
}
