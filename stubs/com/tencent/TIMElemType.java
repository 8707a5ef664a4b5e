// Stand-in for the Tencent IM SDK's message element kinds.
package com.tencent;

public enum TIMElemType {
    /**
     * Only two kinds exist here; the SDK's enum also has image, sound, file and other kinds.
     */
    Text, Custom
}
