/*
 * A parcelable play record with seven String fields. The Parcel constructor must read them in the
 * order writeToParcel writes them. Only playId and thumbnail are readable from outside, and no
 * field can be changed after construction.
 */
package com.evnerex.wawaji_android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One play record, handed to ChallengeActivity as the "item" extra.
 */
public class PlayListInfo implements Parcelable {
    private String playId;
    private String toyId;
    private String result;
    private String challenge;
    private String time;
    private String toyName;
    private String thumbnail;

    public PlayListInfo(String playId, String toyId, String result, String challenge, String time,
                        String toyName, String thumbnail) {
        this.playId = playId;
        this.toyId = toyId;
        this.result = result;
        this.challenge = challenge;
        this.time = time;
        this.toyName = toyName;
        this.thumbnail = thumbnail;
    }

    /**
     * Same field order as writeToParcel. Strings written as null come back as null.
     */
    protected PlayListInfo(Parcel in) {
        playId = in.readString();
        toyId = in.readString();
        result = in.readString();
        challenge = in.readString();
        time = in.readString();
        toyName = in.readString();
        thumbnail = in.readString();
    }

    /**
     * The Parcelable machinery looks up CREATOR by name to rebuild the object from the intent
     * extra, so it must stay public static final.
     */
    public static final Creator<PlayListInfo> CREATOR = new Creator<PlayListInfo>() {
        @Override
        public PlayListInfo createFromParcel(Parcel in) {
            return new PlayListInfo(in);
        }

        @Override
        public PlayListInfo[] newArray(int size) {
            return new PlayListInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must also be made in the Parcel constructor, or every later
        // field is read into the wrong slot.
        dest.writeString(playId);
        dest.writeString(toyId);
        dest.writeString(result);
        dest.writeString(challenge);
        dest.writeString(time);
        dest.writeString(toyName);
        dest.writeString(thumbnail);
    }

    /**
     * Only playId and thumbnail have getters; the other five fields are carried through the parcel
     * but never read by the shown code.
     */
    public String getPlayId() {
        return playId;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
