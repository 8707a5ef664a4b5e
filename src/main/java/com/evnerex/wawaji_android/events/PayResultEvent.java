/*
 * One public boolean, true when the payment succeeded.
 */
package com.evnerex.wawaji_android.events;

/**
 * Result of a WeChat payment.
 */
public class PayResultEvent {
    public boolean success;

    public PayResultEvent(boolean success) {
        this.success = success;
    }
}
