/*
 * Holds the settings of a capture request: the applet config and preview type kept by the base
 * class, plus a user id and token. fromJson reads these keys by hand with org.json and builds the
 * object through the constructor. It returns null instead of throwing when the JSON is malformed
 * or a required key is missing.
 */
package com.synotor.sdk.inner.capture.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import timber.log.Timber;
import com.synotor.sdk.inner.views.AppletConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Incoming data of a live capture flow
 */
public final class CaptureDataPojo extends ConnectorBasePojo {

    /**
     * These key names match the keys fromJson reads by hand.
     */
    @Expose
    @SerializedName("userId")
    private final String userId;

    @Expose
    @SerializedName("userToken")
    private final String userToken;


    public static CaptureDataPojo fromJson(String json) {
        CaptureDataPojo pojo = null;
        try {
            JSONObject root = new JSONObject(json);
            String userId = root.getString("userId");
            String userToken = root.getString("userToken");
            int previewType = root.getInt("deployableType");

            AppletConfig appletConfig = null;
            // deployableData is optional here, so a message without it yields a pojo whose config
            // is null.
            if (root.has("deployableData")) {
                appletConfig = AppletConfig.fromJson(root.getJSONObject("deployableData"));
            }
            pojo = new CaptureDataPojo(appletConfig, previewType, userId, userToken);
        } catch (JSONException e) {
            Timber.e("fromJson() error: %s", e.getMessage());
        }
        return pojo;
    }


    /**
     * onCaptured in the state class later reads the user id and token for the screenshot upload.
     */
    public CaptureDataPojo(AppletConfig mSpotlightConfig, int mPreviewType, String mPrintScreenUserId, String mPrintScreenUserToken) {
        super(mSpotlightConfig, mPreviewType);
        userId = mPrintScreenUserId;
        userToken = mPrintScreenUserToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }
}
