/*
 * Gson model for a bridge message: an optional action id, response script strings for success,
 * failure and close, and a nested BridgeDataPojo that holds the request itself. deployableType is
 * also read from JSON but can be set again after parsing. It is Parcelable so the message can
 * travel in Intents or Bundles.
 */
package com.synotor.sdk.inner.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class BridgePojo implements Parcelable {
    //region Members
    @SerializedName("actionId")
    @Expose
    private Integer actionId;

    @SerializedName("deployableType")
    @Expose
    private int deployableType;

    @SerializedName("success")
    @Expose
    private String success;

    @SerializedName("fail")
    @Expose
    private String fail;

    @SerializedName("close")
    @Expose
    private String close;

    @SerializedName("data")
    @Expose
    private BridgeDataPojo data;
    //endregion

    public BridgePojo() {
    }

    public void setDeployableType(int deployableType) {
        this.deployableType = deployableType;
    }

    public Integer getActionId() {
        return actionId;
    }

    public int getDeployableType() {
        return deployableType;
    }

    public String getSuccess() {
        return success;
    }

    public String getFail() {
        return fail;
    }

    public BridgeDataPojo getData() {
        return data;
    }

    public String getClose() {
        return close;
    }

    @Override
    public String toString() {
        return "BridgePojo{" +
                "mActionId=" + actionId +
                ", mResponseSuccess='" + success + '\'' +
                ", mResponseFailed='" + fail + '\'' +
                ", mOnClose='" + close + '\'' +
                ", mDataJson=" + data +
                '}';
    }

    //region Parcelable
    protected BridgePojo(Parcel in) {
        // A leading marker byte tells null from a value: 0 means null with nothing after it, and
        // anything else is followed by the int.
        actionId = in.readByte() == 0x00 ? null : in.readInt();
        success = in.readString();
        fail = in.readString();
        close = in.readString();
        data = (BridgeDataPojo) in.readValue(BridgeDataPojo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: actionId 7 writes byte 1 then int 7; null writes only byte 0, which matches the
        // read in the Parcel constructor.
        if (actionId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(actionId);
        }
        dest.writeString(success);
        dest.writeString(fail);
        dest.writeString(close);
        // writeValue tags the nested object as a Parcelable, and readValue rebuilds it through
        // BridgeDataPojo's CREATOR using that class's loader; a null data value comes back as
        // null.
        dest.writeValue(data);
    }

    @SuppressWarnings("unused")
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
    //endregion
}
