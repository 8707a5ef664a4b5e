/*
 * code is stored as received, with no check for null or empty.
 */
package com.evnerex.wawaji_android.events;

/**
 * Carries the code of a granted WeChat sign-in.
 */
public class WechatAuthEvent {
    public String code;

    public WechatAuthEvent(String code) {
        this.code = code;
    }
}
