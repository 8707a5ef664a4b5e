package com.evnerex.wawaji_android.game.state;

/**
 * The string wrapper.
 *
 *
 */

public class StringBox {
    /**
     * Stored without a null check; value may be reassigned at any time.
     */
    public String value;

    public StringBox(String _value) {
        value = _value;
    }
}
