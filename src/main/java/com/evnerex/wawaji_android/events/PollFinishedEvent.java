package com.evnerex.wawaji_android.events;

/**
 * Posted when polling for an order's payment state has stopped.
 */
public class PollFinishedEvent {
}
