/*
 * Carries a sync type and a sync path string, filled from JSON by their Gson names or passed
 * through a Parcel.
 */
package com.prilenex.service.classmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SyncInfo implements Parcelable {
    /**
     * Both strings start empty when the object comes from the no-argument constructor.
     */
    @SerializedName("syncType")
    private String syncType = new String();
    @SerializedName("syncPath")
    private String syncPath = new String();

    public SyncInfo() {
    }

    // ====================== getter ======================
    public final String getSyncPath() {
        return syncPath;
    }

    public final String getSyncType() {
        return syncType;
    }

    // ====================== init (Parcelable) ======================
    public SyncInfo(Parcel in) {
        // Read in the same order writeToParcel writes them, type first and path second; both sides
        // must change together.
        syncType = in.readString();
        syncPath = in.readString();
    }

    public static final Creator<SyncInfo> CREATOR = new Creator<SyncInfo>() {
        @Override
        public final SyncInfo createFromParcel(Parcel in) {
            return new SyncInfo(in);
        }

        @Override
        public final SyncInfo[] newArray(int size) {
            return new SyncInfo[size];
        }
    };


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int index) {
        parcel.writeString(this.syncType);
        parcel.writeString(this.syncPath);
    }
}
