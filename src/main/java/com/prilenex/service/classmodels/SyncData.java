/*
 * Holds one sync entry, made of an integer sync value and a string data payload, plus an enabled
 * flag; it can be filled from JSON through its Gson field names or passed through an Android
 * Parcel.
 */
package com.prilenex.service.classmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/* ========================================
   하나의 SyncData 클래스 내에 sync / data / enabled 정보를 가지고 있으며,
   getter 로 값을 읽는다.

   기본 생성자로 만들거나, Parcel 정보를 direct로 SyncData 객체에 넣을 수 있다.
======================================== */
public class SyncData implements Parcelable {
    @SerializedName("sync")
    private int sync = 0;
    @SerializedName("data")
    private String data = new String();
    /**
     * Final and not mapped with SerializedName; the no-argument constructor sets it false, and
     * only the Parcel constructor can give it a true value.
     */
    public final boolean enabled;

    /* ========================================
           Getter
       ======================================== */
    public SyncData(){
        // A blank entry has sync 0, empty data and enabled false; SyncDataManager returns one when
        // no entry applies.
        enabled = false;
    }
    public final String getData() {
        return data;
    }
    public final int getSync() {
        return sync;
    }

    /* ========================================
           Constructor
       ======================================== */
    public SyncData(Parcel in) {
        // Reads in the exact order writeToParcel writes (int, string, boolean); changing one side
        // without the other misreads every field after the change.
        sync = in.readInt();
        data = in.readString();

        enabled = in.readBoolean();
    }

    public static final Creator<SyncData> CREATOR = new Creator<SyncData>() {
        @Override
        public final SyncData createFromParcel(Parcel in) {
            return new SyncData(in);
        }

        @Override
        public final SyncData[] newArray(int size) {
            return new SyncData[size];
        }
    };

    /* ========================================
           Parcelable Override
       ======================================== */
    @Override
    public final int describeContents() {
        return 0;
    }
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sync);
        dest.writeString(data);

        dest.writeBoolean(enabled);
    }


}
