/*
 * Base of the incoming socket payloads, holding the two fields that capture and live preview
 * messages share: the applet configuration and the preview type. Both are final and set once by
 * the constructor, and the subclasses parse the JSON themselves and pass the values up.
 */
package com.synotor.sdk.inner.capture.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synotor.sdk.inner.views.AppletConfig;

public abstract class ConnectorBasePojo {
    /**
     * Configuration of the previewed applet.
     */
    @Expose
    @SerializedName("deployableData")
    private final AppletConfig config;

    /**
     * Type of the previewed deployable.
     */
    @Expose
    @SerializedName("deployableType")
    private final int previewType;

    /**
     * A null config is accepted and stored as is.
     */
    public ConnectorBasePojo(AppletConfig mSpotlightConfig, int mPreviewType) {
        config = mSpotlightConfig;
        previewType = mPreviewType;
    }

    public AppletConfig getConfig() {
        return config;
    }

    public int getPreviewType() {
        return previewType;
    }

    @Override
    public String toString() {
        return "ConnectorBasePojo{" +
                "mSpotlightConfig=" + config +
                ", mPreviewType=" + previewType +
                '}';
    }
}
