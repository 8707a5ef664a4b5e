package com.evnerex.wawaji_android.game.state;

/**
 * The string wrapper.
 *
 *
 */

public class StringHolder {
    /**
     * Stored without a null check; value may be reassigned at any time.
     */
    public String value;

    public StringHolder(String _value) {
        value = _value;
    }
}
