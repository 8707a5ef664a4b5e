/*
 * uid says whose like state changed, and liked is the new state after the call.
 */
package com.evnerex.wawaji_android.events;

/**
 * Posted after a like or unlike of the user uid succeeded.
 */
public class LikeChangedEvent {
    public String uid;
    public boolean liked;

    public LikeChangedEvent(String uid, boolean liked) {
        this.uid = uid;
        this.liked = liked;
    }
}
