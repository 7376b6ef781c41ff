/*
 * Holds the text, colours, type and animation flag of an applet, parsed from a server JSON object
 * by fromJson and read through getters. Only the animation flag can change after construction,
 * through disableAnimations. The Gson annotations give the names used when the object goes through
 * Gson; fromJson reads its own keys, such as styling.titleColor for the primary colour.
 */
package com.synotor.sdk.inner.views;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class AppletConfig {

    private static final int scrimColor = Color.argb(200, 0, 0, 0);

    @Expose
    @SerializedName("type")
    private final int spotlightType;

    @Expose
    private final String title;

    @Expose
    @SerializedName("description")
    private final String message;

    @Expose
    private final int backgroundColor;

    @Expose
    private final int primaryColor;

    @Expose
    private final int secondaryColor;

    @Expose
    @SerializedName("animation")
    private boolean shouldShowAnimations;


    /**
     * Returns null instead of throwing when parsing fails, so callers must check the result.
     */
    public static AppletConfig fromJson(JSONObject jsonServerResponse) {
        AppletConfig config;
        try {
            // title, description, styling and its three colours are required. A missing one raises
            // JSONException, an unparseable colour IllegalArgumentException, and the method returns
            // null.
            String title = jsonServerResponse.getString("title");
            String message = jsonServerResponse.getString("description");
            // Animation defaults to on, and type to 0, when their keys are absent.
            boolean shouldAnimate = true;
            if (jsonServerResponse.has("animation")) {
                shouldAnimate = jsonServerResponse.getBoolean("animation");
            }
            JSONObject styles = jsonServerResponse.getJSONObject("styling");
            int titleColor = Color.parseColor(styles.getString("titleColor"));
            int descriptionColor = Color.parseColor(styles.getString("descriptionColor"));
            int backgroundColor = Color.parseColor(styles.getString("backColor"));
            int backgroundOpacity = 0xFF;
            if (styles.has("backOpacity")) {
                // backOpacity is a percentage scaled to an alpha byte with integer maths: 50 gives
                // 50*255/100 = 127.
                backgroundOpacity = styles.getInt("backOpacity") * 255 / 100;
            }
            // The variable now holds the full ARGB background: the parsed colour's RGB with the
            // computed alpha, replacing any alpha the colour string carried.
            backgroundOpacity = Color.argb(backgroundOpacity, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            int spotlightType = 0;
            if (jsonServerResponse.has("type")) {
                spotlightType = jsonServerResponse.getInt("type");
            }

            // The title colour becomes the primary colour and the description colour the secondary
            // colour.
            config = new AppletConfig(spotlightType, title, message, backgroundOpacity, titleColor, descriptionColor, shouldAnimate);

        } catch (JSONException | IllegalArgumentException e) {
            Timber.e("fromJson() error: %s", e.getMessage());
            config = null;
        }
        return config;
    }

    public AppletConfig(int spotlightType, String title, String message, int backgroundColor, int primaryColor, int secondaryColor, boolean shouldShowAnimations) {
        this.spotlightType = spotlightType;
        this.title = title;
        this.message = message;
        this.backgroundColor = backgroundColor;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.shouldShowAnimations = shouldShowAnimations;
    }

    public int getSpotlightType() {
        return spotlightType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public boolean shouldShowAnimations() {
        return shouldShowAnimations;
    }

    /**
     * Lets a caller turn animations off after parsing, which is why this field is not final.
     */
    public void disableAnimations() {
        shouldShowAnimations = false;
    }

}
