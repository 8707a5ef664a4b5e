/*
 * A parcelable row of the bag. The public constructor and the Parcel constructor fill the same ten
 * fields. writeToParcel must write them in exactly the order the Parcel constructor reads them
 * back. Only stat, playId, name, thumbnail and checked are exposed, and checked is the only field
 * that can change after creation.
 */
package com.evnerex.wawaji_android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One prize in the bag. Passed to PackageActivity as a parcelable list; checked marks the rows
 * chosen for shipping.
 */
public class BagListInfo implements Parcelable {
    private String stat;
    private String playId;
    private String uid;
    private String toyId;
    private String result;
    private String time;
    private String name;
    private String thumbnail;
    private String exchangeCoin;
    private boolean checked;

    public BagListInfo(String stat, String playId, String uid, String toyId, String result, String time,
                       String name, String thumbnail, String exchangeCoin, boolean checked) {
        this.stat = stat;
        this.playId = playId;
        this.uid = uid;
        this.toyId = toyId;
        this.result = result;
        this.time = time;
        this.name = name;
        this.thumbnail = thumbnail;
        this.exchangeCoin = exchangeCoin;
        this.checked = checked;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Adding, dropping or reordering
     * a field on one side without the other shifts every later value into the wrong field.
     */
    protected BagListInfo(Parcel in) {
        stat = in.readString();
        playId = in.readString();
        uid = in.readString();
        toyId = in.readString();
        result = in.readString();
        time = in.readString();
        name = in.readString();
        thumbnail = in.readString();
        exchangeCoin = in.readString();
        // checked travels as a byte, 1 for true and 0 for false. Any nonzero byte reads back as
        // true.
        checked = in.readByte() != 0;
    }

    /**
     * Android finds this public static CREATOR by name when it rebuilds a BagListInfo from a
     * Parcel, for example from an intent's list extra. Renaming it or making it non-static breaks
     * unparcelling.
     */
    public static final Creator<BagListInfo> CREATOR = new Creator<BagListInfo>() {
        @Override
        public BagListInfo createFromParcel(Parcel in) {
            return new BagListInfo(in);
        }

        @Override
        public BagListInfo[] newArray(int size) {
            return new BagListInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(playId);
        dest.writeString(uid);
        dest.writeString(toyId);
        dest.writeString(result);
        dest.writeString(time);
        dest.writeString(name);
        dest.writeString(thumbnail);
        dest.writeString(exchangeCoin);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public String getStat() {
        return stat;
    }

    public String getPlayId() {
        return playId;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes only this instance. A list that was parcelled to another activity holds separate
     * objects, so it does not see the change.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
