package com.synotor.sdk.inner.capture;

import com.synotor.sdk.inner.finder.pojos.ViewMapperPojo;

/**
 * Receives the capture result. CaptureController holds it only weakly, so the implementer must be
 * kept referenced.
 */
public interface ICaptureBroadcast {

    /**
     * Called when the user submits a captured view.
     * @param pojo the captured view's path and image.
     */
    void onCaptured(ViewMapperPojo pojo);

    /**
     * Called when the user cancels the capture.
     */
    void onCancelled();

}
