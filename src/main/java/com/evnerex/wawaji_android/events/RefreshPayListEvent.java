package com.evnerex.wawaji_android.events;

/**
 * Asks the recharge list to reload.
 */
public class RefreshPayListEvent {
}
