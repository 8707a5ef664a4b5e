// Stand-in for the push SDK's operation result (alias, tags, mobile number).
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    String alias;
    Set<String> tags;
    int errorCode;
    int sequence;
    String checkTag;
    boolean tagCheckStateResult;
    String mobileNumber;

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public String getCheckTag() {
        return checkTag;
    }

    public boolean getTagCheckStateResult() {
        return tagCheckStateResult;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
