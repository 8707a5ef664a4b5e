// Stand-in for the Tencent iLive SDK's room constants.
package com.tencent.ilivesdk.adapter;

public class CommonConstants {
    /** Every right: push camera and audio, receive. */
    public static final long Const_Auth_Host = 0xFFFFFFFFL;
    /** Receive only. */
    public static final long Const_Auth_Member = 0x0000000AL;
    /** Receive the members' camera streams as they come. */
    public static final int Const_AutoRecv_Camera = 1;
}
