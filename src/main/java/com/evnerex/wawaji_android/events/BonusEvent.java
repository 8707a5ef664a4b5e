/*
 * Both ints are public and are set by the constructor without checks. Subscribers read bonus and
 * coin directly.
 */
package com.evnerex.wawaji_android.events;

/**
 * Posted when the sign-in bonus dialog is dismissed: bonus is the coins gained, coin the new balance.
 */
public class BonusEvent {
    public int bonus;
    public int coin;

    public BonusEvent(int bonus, int coin) {
        this.bonus = bonus;
        this.coin = coin;
    }
}
