package com.evnerex.wawaji_android.game.state;

/**
 * The boolean wrapper.
 *
 *
 */
public class BooleanBox {
    /**
     * Mutable holder; the constructor always overwrites the false initializer.
     */
    public boolean value = false;

    public BooleanBox(boolean value) {
        this.value = value;
    }
}
