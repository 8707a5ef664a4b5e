// Stand-in for the Tencent IM SDK's message priority enum.
package com.tencent;

public enum TIMMessagePriority {
    High, Normal, Low, Lowest
}
