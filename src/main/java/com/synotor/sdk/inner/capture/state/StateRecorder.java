/*
 * Runs a remote capture session as state 20 of the state machine. The constructor creates the
 * capture controller on the main thread, builds the socket connector and shows a waiting dialog.
 * enter opens the socket, while exit closes it, removes any preview and moves the machine to state
 * 2. Messages from the peer are dispatched by type: 2 starts a capture flow, 3 shows a live
 * preview, 4 stops capturing and 20 closes the success view. The controller reports back through
 * onCaptured and onCancelled, whose results go to the peer. dialogMode lets a new activity rebuild
 * the last dialog.
 */
package com.synotor.sdk.inner.capture.state;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.capture.CaptureController;
import com.synotor.sdk.inner.capture.ICaptureBroadcast;
import com.synotor.sdk.inner.capture.ICaptureController;
import com.synotor.sdk.inner.capture.pojo.CaptureDataPojo;
import com.synotor.sdk.inner.capture.pojo.LivePreviewDataPojo;
import com.synotor.sdk.inner.capture.socket.Connector;
import com.synotor.sdk.inner.capture.socket.SocketConnector;
import com.synotor.sdk.inner.capture.view.CaptureDialogView;
import com.synotor.sdk.inner.capture.view.CaptureSuccessfulView;
import com.synotor.sdk.inner.capture.view.preview.LivePreviewManager;
import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.finder.JsonToView;
import com.synotor.sdk.inner.finder.pojos.ViewMapperPojo;
import com.synotor.sdk.inner.fsm.IStateMachine;
import com.synotor.sdk.inner.fsm.OnOrientationChangedEvent;
import com.synotor.sdk.inner.fsm.base.AState;
import timber.log.Timber;
import com.android.volley.RequestQueue;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.lifecycle.events.OnActivityCreatedEvent;
import com.synotor.sdk.inner.lifecycle.events.OnActivityDestroyedEvent;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;
import com.synotor.sdk.inner.so.SOAlert;
import com.synotor.sdk.inner.so.SOSnackbar;
import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.views.OnAppletDismissed;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * State that captures the current screen on request of a remote socket peer
 * and shows live previews sent by it.
 */
public class StateRecorder extends AState implements ICaptureBroadcast, Connector.IView {

    //dependencies
    @Inject Context context;
    @Inject ScreensMap screensMap;
    @Inject Gson gson;
    @Inject RequestQueue requestQueue;
    @Inject SynoTorConfig config;

    /**
     * Created once in the constructor. enter connects it, exit disconnects it, and the waiting and
     * timeout dialog buttons can disconnect it earlier.
     */
    private final SocketConnector socketConnector;

    /**
     * Set inside a runnable that the constructor posts to the main thread, and used here only from
     * main-thread code.
     */
    private ICaptureController captureController;

    /**
     * The preview for the current command. Each new message and exit remove it and set it to null.
     */
    private LivePreviewManager previewManager;

    /**
     * True from the start of a capture flow until it is stopped or reset. Together with
     * dataReceived it decides whether a connection loss shows the timeout dialog.
     */
    private boolean captureActive;

    /**
     * Set by the first incoming message and cleared by resetState. It is volatile because it is
     * read and written from callbacks on different threads.
     */
    private volatile boolean dataReceived;

    /**
     * Marks that the waiting dialog's 2-second minimum display time has passed; the 10-second
     * network timeout is handled by timeoutTimer instead.
     */
    private volatile boolean timedOut;

    /**
     * Holds only the waiting or timeout dialog. The connecting and error dialogs are local
     * variables, so dismissDialog and dismissIfReady cannot close them.
     */
    private CaptureDialogView dialogView;

    private CaptureSuccessfulView successView;

    /**
     * 10-second timer started with the waiting dialog. It is cancelled by dismissIfReady, on
     * connection loss and in resetState.
     */
    private CountDownTimer timeoutTimer;

    /**
     * Settings of the latest capture flow. onCaptured reads the user id and token from it for the
     * upload.
     */
    private CaptureDataPojo captureData;

    /**
     * Code of the dialog to show again on a new activity: 10 timeout, 11 error, 12 waiting, -1
     * none. The int default 0 matches no case, so nothing is rebuilt for it.
     */
    private int dialogMode;


    public StateRecorder(IStateMachine mStateMachine, String mSocketId, String websocketUrl) throws URISyntaxException {
        super(20, mStateMachine);

        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureController = new CaptureController(StateRecorder.this);
            }
        });

        // A malformed URL throws URISyntaxException here, before showWaitingDialog, so no waiting
        // dialog is shown.
        socketConnector = new SocketConnector(websocketUrl, mSocketId, this);

        // The waiting dialog appears before enter opens the socket. showWaitingDialog moves
        // itself to the main thread when needed.
        showWaitingDialog();
    }


    @Override
    protected boolean shouldRegisterWithBus() {
        return true;
    }


    @Override
    public void inject(final SynoTorComponent mGraph) {
        mGraph.inject(this);
    }


    @Override
    public void enter() {
        // The socket opens only once the state is entered, after the constructor has already asked
        // for the waiting dialog.
        super.enter();

        // Open the socket connection.
        socketConnector.connect();
    }


    @Override
    public void exit() {
        super.exit();

        // Ensure socket is closed.
        socketConnector.disconnect();

        // The socket is closed before this teardown is posted.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Remove preview from the current activity.
                if (previewManager != null) {
                    previewManager.remove();
                    previewManager = null;
                }

                // Cancel capture task.
                captureController.close();
                // Leaving this state hands the machine to state 2 once the preview and controller
                // are released.
                getStateMachine().changeState(2);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewActivityCreatedEvent(OnActivityCreatedEvent e) {
        // Dialogs live in the previous activity's views. So any capture in progress is cancelled,
        // and the dialog recorded in dialogMode is built again in the new activity.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureController.cancelCapture();

                // Show again the dialog that was visible on the previous activity.
                if (dialogMode != -1) {
                    switch (dialogMode) {
                        case 10: showTimeoutDialog(); break;
                        case 11: showErrorDialog(); break;
                        case 12: showWaitingDialog(); break;
                    }
                }
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDestroyedEvent(OnActivityDestroyedEvent e) {
        // A destroyed activity stops the capture rather than only cancelling it.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cancel capture task.
                captureController.stopCapture();
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrientationChangedEvent(OnOrientationChangedEvent e) {
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A rotation cancels the capture in progress.
                captureController.cancelCapture();
            }
        });
    }


    @Override
    public void setEnabled(final boolean enable) {
        super.setEnabled(enable);

        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Activate or de-activate capture mode.
                captureController.setMode(enable);
            }
        });

        // The peer is told the new mode as type 11 for enabled and 10 for disabled. When the
        // socket is not connected, sendType returns false and the change goes unreported.
        if (enable) {
            socketConnector.sendType(11);
        } else {
            socketConnector.sendType(10);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAppletDismissed(OnAppletDismissed e) {
        // The event bus delivers this on the main thread, so the controller is called directly.
        captureController.resetTouch();
    }


    // Called on the socket.io thread.
    @Override
    public void onNewMessage(String data, @Connector.NewMessage final int messageType) throws JSONException {
        // This runs on the socket.io thread, so the cleanup is posted: it flags the first message
        // for the waiting dialog and drops the current preview. It is queued before the handlers
        // post their own main-thread work. With in-order execution on the main thread, it
        // therefore cannot remove the preview that startCaptureFlow or handleLivePreview creates
        // for this same message.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // When receiving commands, dismiss waiting for data dialog.
                if (!dataReceived) {
                    dataReceived = true;
                    dismissIfReady();
                }

                // When receiving commands, dismiss current preview.
                if (previewManager != null) {
                    previewManager.remove();
                    previewManager = null;
                }
            }
        });

        switch (messageType) {
            case 2:
                startCaptureFlow(data);
                break;
            case 3:
                handleLivePreview(data);
                break;
            case 4:
                stopCapturing();
                break;
            case 20:
                getStateMachine().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (successView != null) successView.dismiss();
                    }
                });
                break;
            default:
                // Unknown types are only logged.
                Timber.e("onNewMessage() unknown action: %s with data: %s", messageType, data.toString());
        }
    }


    private void startCaptureFlow(String json) {
        //  save configuration
        final CaptureDataPojo data = captureData = CaptureDataPojo.fromJson(json);

        // initialize data capturing
        captureActive = true;

        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // initialize live preview
                previewManager = new LivePreviewManager(data);

                // Begin capturing flow
                captureController.startCapture(previewManager);

                // The capture starts paused; in this class only the waiting dialog's button calls
                // resume.
                captureController.pause();

                // Show a brief message while connecting.
                showConnectingDialog();
            }
        });
    }


    private void handleLivePreview(String json) throws JSONException {
        // validate
        final WeakReference<Activity> activityRef = ScreensMap.getActivityRef(screensMap);
        final LivePreviewDataPojo previewData = LivePreviewDataPojo.fromJson(json, gson);
        // Returns silently when no activity is on screen or the message failed to parse, and
        // nothing is sent to the peer.
        if (activityRef == null || activityRef.get() == null || previewData == null) {
            // we can't show any preview without an active activity or valid data
            return;
        }

        // initialize live preview
        switch (previewData.getPreviewType()) {
            case 23:
            case 24:
                getStateMachine().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonToView cssFinder = new JsonToView(activityRef, previewData.getViewPath());

                        // if error happened during view retrieving show error
                        int code = cssFinder.getOffScreen();
                        // JsonToView looks up the described view in the current activity. A code
                        // of 0 is treated as found, and any other code shows the error dialog
                        // instead of a preview.
                        if (code == 0) {
                            // if success, show
                            View viewToPlaceSpotlight = cssFinder.getView();
                            previewManager = new LivePreviewManager(previewData);
                            previewManager.show(activityRef, new WeakReference<>(viewToPlaceSpotlight));
                        } else {
                            showErrorDialog();
                        }
                    }
                });
                break;
            default:
                Activity activity = activityRef.get();
                BridgeDataPojo bridgeData = previewData.getBridgeData();
                // Other types show the bridge data directly: view type 10 as a snackbar on the
                // activity's content layout, anything else as an alert. bridgeData is non-null
                // here because fromJson fills it for every type other than 23 and 24.
                if (bridgeData.getViewType() == 10) {
                    ViewGroup contentLayout = (ViewGroup) activity.findViewById(android.R.id.content);
                    new SOSnackbar(contentLayout, previewData.getBridgeData(), "");
                } else {
                    SOAlert.start(activity, previewData.getBridgeData(), "");
                }
        }
    }


    private void stopCapturing() {
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // After this, a connection loss no longer shows the timeout dialog, because
                // captureActive is false.
                captureController.close();
                captureActive = false;
            }
        });
    }


    @Override
    public void onError(String cause) {
        Timber.e("onError() web socket error. cause: %s", cause);
        handleConnectionLoss();
    }


    @Override
    public void onDisconnected() {
        handleConnectionLoss();
    }


    /**
     * Handles a socket error or disconnection.
     */
    private void handleConnectionLoss() {
        // Shared by onError and onDisconnected. The timeout dialog appears only if a message was
        // received and a capture is running. For example, a drop before the first message shows
        // nothing here, and the 10-second timer covers that case instead. The controller is closed
        // and the timer cancelled either way.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // In case of a network failure, show error dialog if capture was started.
                if (dataReceived && captureActive) showTimeoutDialog();

                // Cancel capture task.
                captureController.close();

                // Cancel timeout timer.
                if (timeoutTimer != null) timeoutTimer.cancel();
            }
        });
    }


    @Override
    public void onCaptured(final ViewMapperPojo mapper) {
        // Serializing, sending as type 5 and uploading all run off the main thread. The upload
        // reads the user id and token from captureData, so a capture flow must have started first.
        getStateMachine().runInBackground(new Runnable() {
            @Override
            public void run() {
                String json = gson.toJson(mapper);
                // Send captured data to the peer.
                socketConnector.sendElement(5, json);

                // Upload the captured data to the server
                mapper.getScreenshot().upload(config, requestQueue, captureData.getUserId(), captureData.getUserToken(), socketConnector);

                showCaptureSuccessView();
            }
        });

        // resetState is posted separately and may run before or after the background work. It
        // touches neither captureData nor the socket, which that work needs.
        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clean any unnecessary job.
                resetState();
            }
        });
    }


    @Override
    public void onCancelled() {
        // Tells the peer as type 4 that the capture was cancelled, then clears the local state.
        socketConnector.sendType(4);

        getStateMachine().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                resetState();
            }
        });
    }


    /**
     * Must run on the main thread. Clears the flags so that the next waiting cycle starts from
     * scratch; previewManager and dialogMode are left as they are.
     */
    @UiThread
    private void resetState() {
        // Cancel current operations if necessary.
        captureController.close();

        // Cancel current timer
        if (timeoutTimer != null) timeoutTimer.cancel();

        // Reset state information
        captureActive = false;
        dataReceived = false;
        timedOut = false;
    }


    /**
     * Called from onCaptured's background thread. dismissDialog posts itself to the main thread,
     * and the success view is built there too; with no activity, nothing is shown. Tapping the
     * view sends type 20 to the peer and dismisses it, and a type 20 message from the peer
     * dismisses it as well.
     */
    private void showCaptureSuccessView() {
        // Remove waiting view.
        dismissDialog();

        final Activity activity = ScreensMap.getActivity(screensMap);
        if (activity != null) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Inflate view.
                    successView = new CaptureSuccessfulView(AndroidUtils.getContentView(activity));
                    successView.show(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            socketConnector.sendType(20);
                            successView.dismiss();
                        }
                    });
                }
            });
        }
    }


    /**
     * Each show method posts itself to the main thread when called from another thread. This
     * dialog is not kept in dialogView and does not set dialogMode, so it is not rebuilt on a new
     * activity and only its own button closes it.
     */
    private void showConnectingDialog() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showConnectingDialog();
                }
            });
        } else {
            dismissDialog();

            final CaptureDialogView connectingDialog = new CaptureDialogView(2);
            connectingDialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectingDialog.dismiss();
                }
            });

            Activity activity = ScreensMap.getActivity(screensMap);
            if (activity != null) {
                connectingDialog.showInActivity(activity);
            }
        }

    }


    /**
     * Shows a non-cancelable waiting dialog, then starts two timers from a background thread: one
     * for the minimum display time and one for the network timeout.
     */
    private void showWaitingDialog() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showWaitingDialog();
                }
            });
        } else {
            dialogMode = 12;
            dismissDialog();

            final Activity activity = ScreensMap.getActivity(screensMap);
            if (activity != null) {
                dialogView = new CaptureDialogView(activity, 12);
                dialogView.setCancelable(false);
                dialogView.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Gives up on waiting: the button disconnects the socket, resumes the
                        // paused controller and closes the dialog.
                        dialogMode = -1;
                        socketConnector.disconnect();
                        captureController.resume();
                        dialogView.dismiss();
                    }
                });
                dialogView.show();
                getStateMachine().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // keep the dialog visible for at least 2 seconds
                        new CountDownTimer(2000, 2000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                            @Override
                            public void onFinish() {
                                timedOut = true;
                                dismissIfReady();
                            }
                        }.start();

                        // timeout timer is 10 seconds. after that, show network error
                        timeoutTimer = new CountDownTimer(10000, 10000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                            @Override
                            public void onFinish() {
                                // After 10 s, an error is shown only if no message has arrived and
                                // the socket is not connected. In that case dismissIfReady does
                                // nothing because dataReceived is false, and showTimeoutDialog
                                // closes the waiting dialog through dismissDialog.
                                getStateMachine().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // timeout is triggered and still no data received
                                        if (!dataReceived && !socketConnector.isConnected()) {
                                            // cancel current connection
                                            socketConnector.disconnect();

                                            // dismiss current dialog
                                            dismissIfReady();

                                            // show error
                                            showTimeoutDialog();
                                        }
                                    }
                                });
                            }
                        };
                        timeoutTimer.start();
                    }
                });
            }
        }
    }


    /**
     * Replaces the current dialog with a non-cancelable timeout dialog kept in dialogView. Its
     * button ends the session: it disconnects the socket and moves the machine to state 2.
     */
    private void showTimeoutDialog() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showTimeoutDialog();
                }
            });
        } else {
            dialogMode = 10;
            dismissDialog();
            dialogView = new CaptureDialogView(10);
            dialogView.setCancelable(false);
            dialogView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogMode = -1;
                    socketConnector.disconnect();
                    dialogView.dismiss();
                    getStateMachine().changeState(2);
                }
            });
            Activity activity = ScreensMap.getActivity(screensMap);
            if (activity != null) {
                dialogView.showInActivity(activity);
            }
        }
    }


    /**
     * Shown when a live preview's target view is not found. Its button only clears dialogMode and
     * closes the dialog, and the session keeps running.
     */
    private void showErrorDialog() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog();
                }
            });
        } else {
            dialogMode = 11;
            dismissDialog();
            final CaptureDialogView errorDialog = new CaptureDialogView(11);
            errorDialog.setCancelable(false);
            errorDialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogMode = -1;
                    errorDialog.dismiss();

                }
            });
            Activity activity = ScreensMap.getActivity(screensMap);
            if (activity != null) {
                errorDialog.showInActivity(activity);
            }
        }
    }


    // Dismisses the waiting dialog once data has been received and its minimal display time has passed.
    private synchronized void dismissIfReady() {
        // The synchronized lock does not cover the reposted call, which runs later on the main
        // thread. Cancelling timeoutTimer here keeps the 10-second error from firing after the
        // waiting dialog has closed normally.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissIfReady();
                }
            });
        } else {
            if (dialogView != null && dataReceived && timedOut) {
                dialogMode = -1;
                if (timeoutTimer != null) timeoutTimer.cancel();
                dialogView.dismiss();
            }
        }
    }


    @UiThread
    private void dismissDialog() {
        // Closes only the dialog held in dialogView and clears dialogMode; the field itself is not
        // cleared.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            });
        } else {
            if (dialogView != null) {
                dialogMode = -1;
                dialogView.dismiss();
            }
        }
    }

}
