/*
 * One public int that the constructor fills. Subscribers read coins directly, and nothing checks
 * its range.
 */
package com.evnerex.wawaji_android.game.events;

/**
 * The coin game has started on the machine; coins is what the start answered.
 *
 */

public class ConnectRoomEvent {
    /**
     * The constructor always overwrites the 0 initializer; coins stays mutable.
     */
    public int coins = 0;

    public ConnectRoomEvent(int _coins) {
        coins = _coins;
    }
}
