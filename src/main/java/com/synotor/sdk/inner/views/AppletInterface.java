/*
 * Applet view contract: register click and no-room callbacks, then show.
 */
package com.synotor.sdk.inner.views;

public interface AppletInterface {

    void setOnAppletClicked(OnAppletClicked callback);

    void setOnAppletHasNoRoom(OnAppletHasNoRoom callback);

    void show();

}
