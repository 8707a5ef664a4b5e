package com.evnerex.wawaji_android.game.state;

public class BooleanIntPair {
    public boolean flag = false;
    public int count;

    /**
     * _isFront is stored as flag; both fields stay publicly mutable.
     */
    public BooleanIntPair(boolean _isFront, int _count) {
        flag = _isFront;
        count = _count;
    }
}
