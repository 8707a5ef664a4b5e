/*
 * One public String that the constructor fills and subscribers read directly.
 */
package com.evnerex.wawaji_android.events;

/**
 * The user's new balance.
 */
public class CoinChangedEvent {
    public String coin;

    public CoinChangedEvent(String coin) {
        this.coin = coin;
    }
}
