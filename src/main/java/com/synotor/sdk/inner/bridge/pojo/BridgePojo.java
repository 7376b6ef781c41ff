/*
 * Holds one message from the JavaScript bridge. Gson maps actionId, success, fail and data by
 * their serialized names, and the object can also travel in a Parcel. The parcel constructor reads
 * the fields in the exact order writeToParcel writes them.
 */
package com.synotor.sdk.inner.bridge.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;

public final class BridgePojo implements Parcelable {

    @Expose
    @SerializedName("actionId")
    private Integer actionId;

    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("fail")
    private String fail;


    @Expose
    @SerializedName("data")
    private BridgeDataPojo data;

    public BridgePojo() {}

    protected BridgePojo(Parcel in) {
        // A 0 byte means actionId was null and no int follows; any other byte is followed by the
        // int.
        actionId = in.readByte() == 0 ? null : in.readInt();
        success = in.readString();
        fail = in.readString();
        data = (BridgeDataPojo) in.readValue(BridgeDataPojo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence flag comes first so that a null actionId can be written; e.g. 5 is written
        // as byte 1, then int 5.
        if (actionId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(actionId);
        }
        dest.writeString(success);
        dest.writeString(fail);
        dest.writeValue(data);
    }

    public static final Creator<BridgePojo> CREATOR = new Creator<BridgePojo>() {
        @Override
        public BridgePojo createFromParcel(Parcel in) {
            return new BridgePojo(in);
        }

        @Override
        public BridgePojo[] newArray(int size) {
            return new BridgePojo[size];
        }
    };

}
