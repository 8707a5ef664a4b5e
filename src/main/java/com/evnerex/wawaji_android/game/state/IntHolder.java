package com.evnerex.wawaji_android.game.state;

/**
 * The int wrapper.
 *
 */

public class IntHolder {
    /**
     * Mutable int holder with no default; the constructor sets the only value.
     */
    public int value;

    public IntHolder(int _value) {
        value = _value;
    }
}
