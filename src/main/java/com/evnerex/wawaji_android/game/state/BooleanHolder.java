package com.evnerex.wawaji_android.game.state;

/**
 * The boolean wrapper.
 *
 *
 */

public class BooleanHolder {
    /**
     * Mutable boolean holder; the constructor sets the starting value directly.
     */
    public boolean value;

    public BooleanHolder(boolean _value) {
        value = _value;
    }
}
