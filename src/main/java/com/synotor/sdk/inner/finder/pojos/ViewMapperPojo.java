/*
 * Pairs a view's path with its screenshot under the JSON names the editor expects; the SDK's Gson
 * writes only these two exposed fields.
 */
package com.synotor.sdk.inner.finder.pojos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A captured view: its path and its screenshot, sent to the editor as IdentifySettings.
 */
public final class ViewMapperPojo {
    @Expose @SerializedName("ElementDescription") private final ViewPathWrapperPojo path;
    @Expose @SerializedName("Screenshot") private final ViewPrintScreenPojo screenshot;

    public ViewMapperPojo(ViewPathWrapperPojo path, ViewPrintScreenPojo screenshot) {
        this.path = path;
        this.screenshot = screenshot;
    }

    public ViewPrintScreenPojo getScreenshot() {
        return screenshot;
    }
}
