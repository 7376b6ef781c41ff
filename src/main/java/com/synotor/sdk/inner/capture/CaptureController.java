package com.synotor.sdk.inner.capture;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.capture.view.CaptureBarView;
import com.synotor.sdk.inner.capture.view.CaptureDialogView;
import com.synotor.sdk.inner.capture.view.preview.LivePreviewManager;
import com.synotor.sdk.inner.finder.ViewToJson;
import com.synotor.sdk.inner.finder.ViewsMapperAndTouchListener;
import com.synotor.sdk.inner.finder.pojos.ViewMapperPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPrintScreenPojo;
import timber.log.Timber;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.views.OnAppletHasNoRoom;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Controls the capture (reselect) process with {@link CaptureBarView},
 * {@link ViewsMapperAndTouchListener} and {@link LivePreviewManager}.
 *
 * The user selects a view of the current activity by touching it; the selection is shown
 * in the live preview and is reported to the {@link ICaptureBroadcast} when submitted.
 */
@UiThread
public final class CaptureController implements View.OnClickListener, View.OnTouchListener, ICaptureController, OnAppletHasNoRoom {
    /**
     * Held weakly so the controller does not keep the listener alive. The listener must stay
     * referenced elsewhere for submit and cancel to reach it.
     */
    private final WeakReference<ICaptureBroadcast> broadcastRef;

    /**
     * Set once a touched view has been picked, so that a single touch is handled only once
     * until it is reset.
     */
    private boolean touchHandled;
    private   CaptureBarView              barView;
    private   ViewsMapperAndTouchListener mapper;
    private   ViewPathWrapperPojo         selectedPath;

    private   WeakReference<View> selectedView;
    private   LivePreviewManager previewManager;

    private volatile boolean capturing; //If view selection is allowed.
    private volatile boolean armed;     //If the next bar touch starts the selection.

    @Inject Context      context;
    @Inject SynoTorConfig config;
    @Inject ScreensMap   screensMap;

    /**
     * Instantiates the controller and injects its dependencies.
     * @param broadcast receives the captured view or the cancellation.
     */
    @UiThread
    public CaptureController(ICaptureBroadcast broadcast) {
        // Injection runs first so that context, config and screensMap are set before any bar is
        // created.
        SynoTor.getInstance().getSynoTorComponent().inject(this);
        this.broadcastRef = new WeakReference<>(broadcast);
    }

    /**
     * Create the draggable-bar with 3 buttons.
     * Sets the listeners from this controller.
     */
    private CaptureBarView createBar() {
        // Each new bar starts disarmed and not capturing, so the first drag-handle touch only arms
        // it (see onBarTouch).
        armed      = false;
        capturing = false;
        CaptureBarView view = new CaptureBarView(context, true);
        view.getHolder().reselectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is acted on. Returning false leaves the event unconsumed, so
                // the handle still gets it for dragging.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    onBarTouch();
                }
                return false;
            }
        });
        view.getHolder().approveLayout.setOnClickListener(this);
        view.getHolder().cancelLayout.setOnClickListener(this);
        view.getHolder().navigateLayout.setOnClickListener(this);
        return view;
    }

    //region [Controls] ----------------------------------------------------------------
    //==========================================================================================

    @Override
    public void startCapture(LivePreviewManager previewManager) {
        this.previewManager = previewManager;
        // Registers this so the preview manager can report through onHasNoRoom().
        this.previewManager.setOnAppletHasNoRoom(this);
        barView             = createBar();
        barView.show();
    }

    @Override
    public void close() {
        // Does nothing once the bar is gone. barView is nulled last because clearSelection() and
        // setActive() still need it; setActive(false) gives the activity's views their listeners back.
        if (barView != null) {
            clearSelection();
            setActive(false);
            barView.slideViews(true);
            barView.hide();
            barView = null;
        }
    }

    @Override
    public void pause() {
        // Locks on the class, a lock shared by all instances and separate from the instance lock
        // used by setActive().
        synchronized (CaptureController.class) {
            if (barView == null)
                return;
            barView.setButtonsEnabled(true);
            barView.animateReselect(true);
        }
    }

    @Override
    public void resume() {
        synchronized (CaptureController.class) {
            if (barView == null)
                return;
            setActive(false);
            barView.setButtonsEnabled(false);
        }
    }

    @Override
    public void cancelCapture() {
        if (barView != null) {
            barView.hideOverlay();
            setActive(false);
            setPreviewEnabled(true);
        }
    }

    @Override
    public void stopCapture() {
        if (barView != null) {
            barView.hideOverlay();
            setActive(false);
            setPreviewEnabled(true);
        }
    }

    @Override
    public void setMode(boolean reselect){
        // reselect=false shows the bar, starts capturing and arms the handle. reselect=true hides
        // the bar and stops capturing.
        if(barView != null) {
            barView.setReselectMode(true);
            barView.animateReselect(false);
            barView.setBarShown(!reselect);
            this.setActive(!reselect);
            if(!reselect){
                armed = true;
            }
        }
    }

    @Override
    public void resetTouch(){
        touchHandled = false;
    }
    //==========================================================================================
    //endregion ----------------------------------------------------------------


    //region [View Controls] ----------------------------------------------------------------
    //==========================================================================================
    @Override public void onClick(View v) {
        // Matches buttons by view id, so the three buttons need distinct ids and barView must be
        // non-null.
        int id = v.getId();
        if      (id == barView.getHolder().approveLayout.getId()) {
            submitCapture();
        } else if (id == barView.getHolder().cancelLayout.getId()) {
            abort();
        } else if (id == barView.getHolder().navigateLayout.getId()) {
            restartCapture();
        }
    }

    /**
     * Two-step handle: a touch while disarmed only animates and arms. The next touch clears the
     * selection and starts capturing.
     */
    public void onBarTouch(){
        if (armed) {
            clearSelection();
            this.barView.setReselectMode(false);
            setActive(true);
        } else {
            this.barView.animateReselect(false);
            armed = true;
        }
    }

    public void submitCapture() {
        //Clear any selection before reporting.
        clearSelection();
        // Needs a prior pick: selectedView and selectedPath are set only in onTouch, and the weak
        // view may already be collected. Without a picked view the bar stays as it is.
        if (selectedView == null || selectedView.get() == null) {
            return;
        }
        barView.hide();
        ViewPrintScreenPojo viewImage = new ViewPrintScreenPojo(this.getActivityRef(), selectedView.get());
        ViewMapperPojo      mapper    = new ViewMapperPojo(selectedPath, viewImage);
        broadcastRef.get().onCaptured(mapper);
    }

    public void restartCapture() {
        clearSelection();
        armed = false;
        setPreviewEnabled(true);
        barView.setReselectMode(true);
        barView.animateReselect(true);
    }

    public void abort() {
        // The listener is told first, then the bar is torn down through close().
        broadcastRef.get().onCancelled();
        clearSelection();
        this.close();
    }

    private synchronized void setPreviewEnabled(boolean on) {
    }

    /**
     * Attaches or detaches the touch listeners of the activity's views.
     */
    private synchronized void setActive(final boolean active) {
        // Acts only on a change of state. Starting needs a live activity and a successful attach;
        // otherwise the reentrant call with false stops capturing again.
        if (active != capturing) {
            this.capturing = active;
            if (capturing) {
                WeakReference<Activity> activityRef = this.getActivityRef();
                if (activityRef != null && activityRef.get() != null) {
                    mapper = new ViewsMapperAndTouchListener(this.getActivityRef(), this);
                    if (!mapper.attachTouchListeners()) {
                        setActive(false);
                    }
                } else {
                    setActive(false);
                }
            } else if (mapper != null) {
                mapper.detachTouchListeners();
            }
            // Uses capturing rather than active, so after a failed start both call levels leave
            // the bar collapsed.
            barView.slideViews  (this.capturing);
            barView.setExpanded(this.capturing);
        }
    }


    /**
     * On touch of a view, the view is mapped and scanned by {@link ViewToJson}.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every ACTION_DOWN while an activity exists is consumed, so the touched view itself does
        // not react. Other actions pass through.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getActivity() != null) {
            // After one view is picked, later downs are swallowed until resetTouch() or
            // onHasNoRoom() clears the flag.
            if (touchHandled) {
                return true;
            } else {
                ViewToJson analyze   = new ViewToJson(view, this.getActivity());
                ViewPathWrapperPojo pojo = analyze.getWrapper();
                if (pojo != null) {
                    touchHandled = true;
                    // The old preview is positioned and cleared before the new view is shown and
                    // its path stored.
                    this.positionBar(view);
                    this.clearSelection();
                    this.selectView(view);
                    this.selectedPath = pojo;
                } else {
                    Timber.e("onTouch() ViewToJson returned null! view data: %s", view.toString());
                }

                //Stop listening for touches on the views
                this.setActive(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the preview state by whether the view ends in the lower third of the screen.
     */
    private void positionBar(final View view) {
        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);
        //viewPos[1] is top
        if ((viewPos[1] + view.getHeight()) > view.getRootView().getHeight() / 3 * 2) {
            this.setPreviewEnabled(false);
        } else {
            this.setPreviewEnabled(true);
        }
    }

    /**
     * Mark view as selected and show it in the live preview.
     * @param view the selected view.
     */
    private void selectView(final View view) {
        // Weak so that a view of a destroyed activity can still be collected.
        this.selectedView = new WeakReference<>(view);
        barView.showOverlay();
        previewManager.showPreview(this.getActivityRef(), selectedView);
    }
    //==========================================================================================
    //endregion ----------------------------------------------------------------


    //region [Dialog] ----------------------------------------------------------------
    //==========================================================================================
    @Override
    public void onHasNoRoom() {
        // Clear the selection and ask the user to reselect.
        this.touchHandled = false;
        this.clearSelection();
        this.showDialog();
    }

    private void clearSelection(){
        // The preview is cleared only if the selected view is still alive. The overlay is always
        // hidden, so barView must be non-null.
        if (selectedView != null && selectedView.get() != null) {
            previewManager.clearPreview();
        }
        barView.hideOverlay();
    }

    private void showDialog() {
        CaptureDialogView dialog = new CaptureDialogView(1);
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Setting armed first makes onBarTouch() start capturing at once instead of only
                // arming.
                CaptureController.this.armed = true;
                CaptureController.this.barView.setReselectMode(true);
                CaptureController.this.onBarTouch();
            }
        });
        dialog.showInActivity(getActivity());
    }
    //==========================================================================================
    //endregion ----------------------------------------------------------------

    private WeakReference<Activity> getActivityRef(){
        return ScreensMap.getActivityRef(screensMap);
    }

    private Activity getActivity(){
        return ScreensMap.getActivity(screensMap);
    }
}
