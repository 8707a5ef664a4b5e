package com.evnerex.wawaji_android.game.events;

/**
 * The machine is ready for this player; code is the ready notice's count.
 */
public class GameStartEvent {
    /**
     * The constructor always overwrites the -1 initializer.
     */
    public int code = -1;

    public GameStartEvent(int code) {
        this.code = code;
    }
}
