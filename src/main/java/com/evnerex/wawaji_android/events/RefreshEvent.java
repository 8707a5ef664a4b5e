package com.evnerex.wawaji_android.events;

/**
 * Posted when the bargain order has been paid, so the bargain screen reloads.
 */
public class RefreshEvent {
}
