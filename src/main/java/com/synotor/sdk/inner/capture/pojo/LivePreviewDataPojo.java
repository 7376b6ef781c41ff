/*
 * Parses a live preview message from the peer. The deployable type chooses which part of the JSON
 * is read: types 23 and 24 carry an element description that Gson maps to a view path, and any
 * other type carries shout-out data that Gson maps to bridge data. One of the two is set and the
 * other stays null. fromJson returns null when org.json rejects the message.
 */
package com.synotor.sdk.inner.capture.pojo;

import com.google.gson.Gson;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import timber.log.Timber;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;
import com.synotor.sdk.inner.views.AppletConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Incoming data of a live capture state
 */
public final class LivePreviewDataPojo extends ConnectorBasePojo {

    private final ViewPathWrapperPojo viewPath;

    private final BridgeDataPojo bridgeData;

    public static LivePreviewDataPojo fromJson(String json, Gson gson) {
        LivePreviewDataPojo pojo = null;
        try {
            // parse message
            JSONObject root = new JSONObject(json);

            // retrieve preview settings
            int previewType = root.getInt("deployableType");
            // Unlike the capture message, deployableData is required here, so a missing key makes
            // fromJson return null through the JSONException handler.
            AppletConfig appletConfig = AppletConfig.fromJson(root.getJSONObject("deployableData"));

            // parse json and create the relevant pojo
            ViewPathWrapperPojo viewPath = null;
            BridgeDataPojo bridgeData = null;
            switch (previewType) {
                case 23:
                case 24:
                    JSONObject identifySettings = root.getJSONObject("IdentifySettings");
                    JSONObject elementObj = identifySettings.getJSONObject("ElementDescription");
                    // Gson errors are unchecked and are not caught by the JSONException handler,
                    // so they reach the caller.
                    viewPath = gson.fromJson(elementObj.toString(), ViewPathWrapperPojo.class);
                    break;
                default:
                    JSONObject shoutoutData = root.getJSONObject("shoutoutData");
                    bridgeData = gson.fromJson(shoutoutData.toString(), BridgeDataPojo.class);
                    break;
            }
            // The value not chosen by the switch is passed as null.
            pojo = new LivePreviewDataPojo(appletConfig, previewType, viewPath, bridgeData);
        } catch (JSONException e) {
            Timber.e("fromJson() error: %s", e.getMessage());
        }
        return pojo;
    }

    public LivePreviewDataPojo(AppletConfig mSpotlightConfig, int mPreviewType, ViewPathWrapperPojo mViewJson, BridgeDataPojo mBridgeDataPojo) {
        super(mSpotlightConfig, mPreviewType);
        viewPath = mViewJson;
        bridgeData = mBridgeDataPojo;
    }

    public ViewPathWrapperPojo getViewPath() {
        return viewPath;
    }

    public BridgeDataPojo getBridgeData() {
        return bridgeData;
    }
}
