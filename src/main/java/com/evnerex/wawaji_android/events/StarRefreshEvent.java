package com.evnerex.wawaji_android.events;

/**
 * Posted when coins have been exchanged for stars, so the mini game's page shows the new star count.
 */
public class StarRefreshEvent {
}
