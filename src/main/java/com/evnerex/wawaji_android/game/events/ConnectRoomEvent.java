package com.evnerex.wawaji_android.game.events;

/**
 * The coin game has started on the machine; coins is what the start answered.
 */
public class ConnectRoomEvent {
    public int coins = 0;

    public ConnectRoomEvent(int coins) {
        this.coins = coins;
    }
}
