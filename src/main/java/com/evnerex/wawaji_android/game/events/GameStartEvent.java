/*
 * One public int that the constructor fills. Its value is passed through unchecked, so subscribers
 * must handle any range.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * The machine is ready for this player; code is the ready notice's count.
 *
 *
 */

public class GameStartEvent {
    /**
     * The constructor always overwrites the -1 initializer; callers pass the index.
     */
    public int code = -1;

    public GameStartEvent(int _code) {
        code = _code;
    }
}
