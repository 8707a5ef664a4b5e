package com.evnerex.wawaji_android.game.state;

/**
 * Mutable public pair; neither field is checked, so text may be null.
 */
public class IntStringPair {
    public int number;
    public String text;

    public IntStringPair(int _number, String _text) {
        number = _number;
        text = _text;
    }
}
