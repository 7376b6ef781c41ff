/*
 * Holds the settings that startSynoTor receives: guid, environment, server type and an optional
 * custom URL. Constructors that omit the environment use an empty string, and those that omit the
 * server type use PROD. Only the five-argument constructor sets the custom URL; in every other
 * case it stays null. The object can be written to a Parcel and rebuilt through CREATOR, and
 * @Expose marks every field for Gson.
 */
package com.synotor.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;

public class SynoTorConfig implements Parcelable {
    @Expose
    private String mGuid;

    @Expose
    private String mEnvironment;

    @Expose
    private SynoTorServerType mServer;

    @Expose
    private String mCustomUrl;

    public SynoTorConfig(@NonNull String guid){
        this(guid, "", SynoTorServerType.PROD);
    }

    public SynoTorConfig(@NonNull String guid, @NonNull String environment){
        this(guid, environment, SynoTorServerType.PROD);
    }

    public SynoTorConfig(@NonNull String guid, @NonNull SynoTorServerType serverType){
        this(guid, "", serverType);
    }

    public SynoTorConfig(@NonNull String guid, @NonNull String environment, @NonNull SynoTorServerType serverType){
        mGuid = guid;
        mEnvironment = environment;
        mServer = serverType;
    }

    /**
     * Unlike the others, this constructor sets the fields directly rather than delegating, because
     * it is the only one that takes a custom URL.
     */
    public SynoTorConfig(@NonNull String guid, @NonNull String environment, @NonNull SynoTorServerType serverType, String customUrl){
        mGuid = guid;
        mEnvironment = environment;
        mServer = serverType;
        mCustomUrl = customUrl;
    }

    @Override
    public String toString() {
        return "SynoTorConfig{" +
                "mGuid='" + mGuid + '\'' +
                ", mEnvironment='" + mEnvironment + '\'' +
                ", mServer=" + mServer +
                ", mCustomUrl='" + mCustomUrl + '\'' +
                '}';
    }

    public String getGuid() {
        return mGuid;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public SynoTorServerType getServer() {
        return mServer;
    }

    public String getCustomUrl() {
        return mCustomUrl;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other mixes up the fields.
     */
    protected SynoTorConfig(Parcel in) {
        mGuid = in.readString();
        mEnvironment = in.readString();
        // The enum goes through writeValue and readValue as a Serializable, so the enum's class
        // loader is passed in to resolve it.
        mServer = (SynoTorServerType) in.readValue(SynoTorServerType.class.getClassLoader());
        mCustomUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGuid);
        dest.writeString(mEnvironment);
        dest.writeValue(mServer);
        dest.writeString(mCustomUrl);
    }

    public static final Parcelable.Creator<SynoTorConfig> CREATOR = new Parcelable.Creator<SynoTorConfig>() {
        @Override
        public SynoTorConfig createFromParcel(Parcel in) {
            return new SynoTorConfig(in);
        }

        @Override
        public SynoTorConfig[] newArray(int size) {
            return new SynoTorConfig[size];
        }
    };
}
