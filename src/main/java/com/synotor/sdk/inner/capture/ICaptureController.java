/*
 * Declares the operations that drive a capture session: start, mode switch, pause, resume, cancel,
 * stop, touch reset and close.
 */
package com.synotor.sdk.inner.capture;

import com.synotor.sdk.inner.capture.view.preview.LivePreviewManager;

public interface ICaptureController {
    void close();
    void startCapture(LivePreviewManager previewManager);
    void setMode(boolean reselect);
    void pause();
    void resume();
    void cancelCapture();
    void stopCapture();
    void resetTouch();
}
