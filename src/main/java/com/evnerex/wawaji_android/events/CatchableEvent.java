package com.evnerex.wawaji_android.events;

/**
 * The user's balance after a recharge, and whether the toy can be caught now.
 */
public class CatchableEvent {
    /**
     * The balance is a String, so subscribers display or parse it themselves.
     */
    public String coin;
    public boolean catchable;

    public CatchableEvent(String coin, boolean catchable) {
        this.coin = coin;
        this.catchable = catchable;
    }
}
