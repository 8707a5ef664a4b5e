// Stand-in for the Tencent IM SDK's user profile: the sender of a received message.
package com.tencent;

public class TIMUserProfile {
    private final String identifier;

    public TIMUserProfile(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
