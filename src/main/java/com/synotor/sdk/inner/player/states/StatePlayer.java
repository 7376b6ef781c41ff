/*
 * Receives requests from a script run by the state machine and answers them. Each BridgePojo is
 * dispatched by action id to a handler that builds a BridgeResponse, and the response's callback
 * and result scripts are then executed through the state machine. New activities and fragments are
 * reported to the script as NativeAppUIChange calls. The shared bridgeBusy flag allows only one
 * deployable on screen at a time: handleBridge sets it, and it is cleared when showing fails, when
 * the library or the user closes the deployable, or when a new activity is created. Views are
 * looked up in the most recent activity held by ScreensMap, and UI work is posted to the main
 * thread.
 */
package com.synotor.sdk.inner.player.states;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.finder.JsonToView;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import com.synotor.sdk.inner.fsm.IStateMachine;
import com.synotor.sdk.inner.fsm.base.AState;
import timber.log.Timber;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.lifecycle.events.NewFragmentEvent;
import com.synotor.sdk.inner.lifecycle.events.OnActivityCreatedEvent;
import com.synotor.sdk.inner.player.BridgeResponse;
import com.synotor.sdk.inner.pojo.BridgePojo;
import com.synotor.sdk.inner.so.SOAlert;
import com.synotor.sdk.inner.so.SOClosedByLibEvent;
import com.synotor.sdk.inner.so.SOClosedByUserEvent;
import com.synotor.sdk.inner.so.SOSnackbar;
import com.synotor.sdk.inner.storage.SharedPreferencesInspector;
import com.synotor.sdk.inner.storage.StoragePojo;
import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.utils.JavaUtils;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.AppletInterface;
import com.synotor.sdk.inner.views.OnAppletClicked;
import com.synotor.sdk.inner.views.spotlight.arrow.ArrowSpotlightView;
import com.synotor.sdk.inner.views.spotlight.aura.AuraSpotlightView;
import com.synotor.sdk.inner.views.tooltip.Tooltip;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class StatePlayer extends AState {


    @Inject
    Context context;
    @Inject
    ScreensMap screensMap;
    @Inject
    SharedPreferences preferences;
    @Inject
    Gson gson;
    @Inject
    SynoTorConfig config;
    private String installerName;
    // Set once a deployable is shown; cleared when it is closed or a new activity is created.
    private volatile boolean bridgeBusy;


    public StatePlayer(IStateMachine fsm) {
        super(10, fsm);
    }

    @Override
    public void inject(SynoTorComponent component) {
        component.inject(this);
    }

    @Override
    protected boolean shouldRegisterWithBus() {

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewFragmentEvent event) {
        // The fragment reference is only read after isValid passes. Its canonical class name is
        // quoted into the call, so a fragment of class a.b.Home produces
        // _synotorInternals.callbacks.NativeAppUIChange("a.b.Home").
        if (event.isValid()) {
            String query = "_synotorInternals.callbacks.NativeAppUIChange(\""
                    + event.getFragmentRef().get().getClass().getCanonicalName() + "\")";
            getStateMachine().executeScript(query);
        }

    }


    /**
     * Receives a bridge pojo and executes the handler matching its action id.
     * The resulting callback and result scripts are sent back through the state machine.
     *
     * @param event the bridge request
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventBridge(BridgePojo event) {

        // Runs on an async bus thread, so handlers that create or show views post that work to the
        // main thread through the state machine.
        BridgeResponse response;
        Integer action = event.getActionId();
        switch (action) {
            case 1000:
                response = handleBridge(event);
                break;
            case 1002:
                response = closeSoByLib(event);
                break;
            case 2000:
            case 2006:
                response = handleCheckedBridge(event);
                break;
            case 2001:
                response = attachActivity(event);
                break;
            case 2003:
                response = handleBridgeCallback(event);
                break;
            case 2004:
                response = handleContextCheck(event);
                break;
            case 2005:
                response = handleAppletCheck(event);
                break;
            case 3000:
                response = handleStorageRequest(event);
                break;
            case 3001:
                response = handleDeviceInfo(event);
                break;
            case 3003:
                response = handleViewLookup(event);
                break;
            // An unknown id is logged and the method returns early, so no script runs and the
            // caller receives neither a success nor a fail callback.
            default:
                Timber.e("onEventBridge() BridgeResponse returned unknown action number: %s.\nconfig: %s", action, config.toString());
                return;
        }

        // The callback script runs before the result script. A null in either slot is skipped, so
        // responses built with one argument run only one script.
        if (response.getCallback() != null) {
            getStateMachine().executeScript(response.getCallback());
        }
        if (response.getResult() != null) {
            getStateMachine().executeScript(response.getResult());
        }
    }


    /**
     * Synchronized so the check and set of bridgeBusy is atomic across concurrent async requests.
     * Without it, two requests could both see false and both show a deployable. A busy state
     * answers with the fail callback only.
     */
    private synchronized BridgeResponse handleBridge(BridgePojo event) {
        BridgeResponse response;

        if (bridgeBusy) {
            response = new BridgeResponse(JavaUtils.buildCallback(event.getFail()));

        }
        else {
            bridgeBusy = true;
            // Types 23 and 24 go to showApplet, which anchors to a view in the activity; every
            // other type goes to showLibApplet. The flag is set before dispatch, and both methods
            // clear it on their failure paths.
            switch (event.getDeployableType()) {
                case 23:
                case 24:
                    response = showApplet(event);
                    break;
                default:
                    response = showLibApplet(event);
            }
        }
        return response;
    }


    private BridgeResponse closeSoByLib(BridgePojo bridgePojo) {
        // Clearing the flag before posting the close event lets the next show request be accepted.
        // The event carries the id from the request data.
        bridgeBusy = false;
        SynoTor.getInstance().getBus().post(new SOClosedByLibEvent(bridgePojo.getData().getId()));
        String success = JavaUtils.buildCallback(bridgePojo.getSuccess());
        return new BridgeResponse(success);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventActivityCreated(final OnActivityCreatedEvent event) {
        // A new activity replaces whatever was shown, so the flag is reset before the activity
        // name is reported to the script.
        bridgeBusy = false;
        String query = "_synotorInternals.callbacks.NativeAppUIChange(\"" + event.getActivityName() + "\")";
        getStateMachine().executeScript(query);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSOClosedByUser(final SOClosedByUserEvent event) {
        // Frees the slot for the next deployable, then runs the close script carried by the event.
        bridgeBusy = false;
        getStateMachine().executeScript(event.getCallback());
    }

    private final BridgeResponse handleBridgeCallback(BridgePojo bridgePojo) {
        String callback = bridgePojo.getData().getCallback();
        String success = JavaUtils.buildCallback(bridgePojo.getSuccess());
        // The request's own callback is passed back unchanged next to the success callback.
        return new BridgeResponse(success, callback);
    }

    private final BridgeResponse attachActivity(BridgePojo bridgePojo) {

        WeakReference<Activity> lastActivityRef = screensMap.getLastActivityRef();
        // Stores the last activity's weak reference on the request data; it may hold nothing if
        // the activity was collected.
        bridgePojo.getData().setActivity(lastActivityRef);

        String callback = bridgePojo.getData().getCallback();
        String success = JavaUtils.buildCallback(bridgePojo.getSuccess());
        return new BridgeResponse(success, callback);
    }


    private final BridgeResponse handleCheckedBridge(BridgePojo bridgePojo) {
        WeakReference<Activity> lastActivityRef = screensMap.getLastActivityRef();

        boolean isBridgeConnected = bridgePojo.getData().checkConditions(lastActivityRef, getInstallerName());
        // On success the success template goes through buildCallback. On failure the fail string
        // is used exactly as received.
        String template = isBridgeConnected ? JavaUtils.buildCallback(bridgePojo.getSuccess()) : bridgePojo.getFail();
        String callback = bridgePojo.getData().getCallback();

        return new BridgeResponse(template, callback);
    }

    private final BridgeResponse handleAppletCheck(BridgePojo bridgePojo) {
        WeakReference<Activity> lastActivityRef = screensMap.getLastActivityRef();

        boolean isAppletInstalled = bridgePojo.getData().checkApplet(lastActivityRef, getInstallerName());
        String template = isAppletInstalled ? JavaUtils.buildCallback(bridgePojo.getSuccess()) : bridgePojo.getFail();
        String callback = bridgePojo.getData().getCallback();

        return new BridgeResponse(template, callback);
    }

    private final BridgeResponse handleContextCheck(BridgePojo bridgePojo) {
        // Uses the injected context rather than the last activity, so this check does not depend
        // on an activity being alive.
        boolean isContextValid = bridgePojo.getData().getContextCondition().isSatisfied(context);

        String callback = bridgePojo.getData().getCallback();
        String template = isContextValid ? JavaUtils.buildCallback(bridgePojo.getSuccess()) : bridgePojo.getFail();

        return new BridgeResponse(template, callback);
    }

    private final BridgeResponse handleStorageRequest(BridgePojo event) {
        SharedPreferencesInspector sharedPreferencesInspector = new SharedPreferencesInspector(context);
        // A new inspector is created for each request. The value it finds for the query is
        // serialized to JSON and substituted into the success template.
        StoragePojo storagePojo = sharedPreferencesInspector.findValue(event.getData().getStorageQuery());
        String template;
        BridgeResponse response;
        try {
            String json = storagePojo.toJson();
            template = JavaUtils.replacePlaceholder(event.getSuccess(), json);
            response = new BridgeResponse(template, event.getData().getCallback());
        }
        catch (JSONException e) {
            Timber.e("bridgeDataStorage() generateJson() failed. cause: %s\nconfig: %s\nstoragePojo: %s\nbridge request: %s", e.getMessage(), config.toString(), storagePojo.toString(), event.toString());
            String fail = JavaUtils.buildCallback(event.getFail());
            response = new BridgeResponse(fail);
        }

        return response;
    }

    private final BridgeResponse handleDeviceInfo(BridgePojo bridgePojo) {
        // The system info string replaces the placeholder in the success template; there is no
        // fail path and no callback.
        String systemInfo = AndroidUtils.getSystemInfo(context);
        String template = JavaUtils.replacePlaceholder(bridgePojo.getSuccess(), systemInfo);
        return new BridgeResponse(template);
    }

    private final BridgeResponse handleViewLookup(BridgePojo bridgePojo) {
        final ViewPathWrapperPojo pojo = bridgePojo.getData().getViewPath();
        JsonToView jsonToView = new JsonToView(screensMap.getLastActivityRef(), pojo);
        // The off-screen value is always sent as text (0 becomes "0"), whether or not the view is
        // visible, and the script decides what it means.
        String template = JavaUtils.replacePlaceholder(bridgePojo.getSuccess(), jsonToView.getOffScreen() + "");

        return new BridgeResponse(template, bridgePojo.getData().getCallback());
    }


    /**
     * Show applet
     * <ul>
     * <li>Find the view</li>
     * <li>Create the applet</li>
     * <li>Show the applet</li>
     * </ul>
     *
     * @param event Bridge pojo
     */
    private BridgeResponse showApplet(final BridgePojo event) {
        BridgeResponse response;
        final WeakReference<Activity> lastActivityRef = screensMap.getLastActivityRef();

        ViewPathWrapperPojo pojo = event.getData().getViewPath();

        // A getOffScreen result of 0 is the only case in which an applet is built and shown.
        final JsonToView jsonToView = new JsonToView(lastActivityRef, pojo);
        // Without a config (deployableData missing or unreadable) it is refused like a view not found.
        if (jsonToView.getOffScreen() == 0 && event.getData().getAppletConfig() != null) {
            View viewNeedSpotlight = jsonToView.getView();

            final AppletInterface applet;
            AppletConfig appletConfig = event.getData().getAppletConfig();

            // Spotlight type 1 builds an arrow, 2 builds an aura, and any other value builds a
            // tooltip. Each one receives the activity read from the weak reference at this moment.
            switch (appletConfig.getSpotlightType()) {
                case 1:
                    applet = new ArrowSpotlightView(lastActivityRef.get(), viewNeedSpotlight, appletConfig);
                    break;
                case 2:

                    applet = new AuraSpotlightView(lastActivityRef.get(), viewNeedSpotlight, appletConfig);

                    break;
                default:
                    applet = new Tooltip(lastActivityRef.get(), viewNeedSpotlight, appletConfig);
                    break;
            }

            // Both click handlers run the close script with its placeholder replaced: "true" when
            // the target is clicked and "false" when the click is outside.
            applet.setOnAppletClicked(new OnAppletClicked() {
                @Override
                public void onTargetClicked() {
                    String callback = event.getClose();
                    String fullCallback = JavaUtils.replacePlaceholder(callback, "true");
                    getStateMachine().executeScript(fullCallback);
                }

                @Override
                public void onOutsideClicked() {
                    String callback = event.getClose();
                    String fullCallback = JavaUtils.replacePlaceholder(callback, "false");
                    getStateMachine().executeScript(fullCallback);
                }
            });

            // The applet is built on the async thread but shown on the main thread. Success is
            // returned at once, before show runs.
            getStateMachine().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    applet.show();
                }
            });

            response = new BridgeResponse(JavaUtils.buildCallback(event.getSuccess()));
        }
        else {
            // Clearing the flag on failure keeps later show requests from being refused as busy.
            bridgeBusy = false;
            response = new BridgeResponse(JavaUtils.buildCallback(event.getFail()));
        }

        return response;

    }

    private BridgeResponse showLibApplet(final BridgePojo event) {
        final WeakReference<Activity> lastActivityRef = screensMap.getLastActivityRef();
        BridgeResponse response;

        // Types 20 and 30 start an alert and type 10 a snackbar. With no live activity, case 20/30
        // falls through to the case 10 check, which also fails, and then to default, so the caller
        // gets the fail callback and the flag is cleared.
        switch (event.getData().getViewType()) {
            case 20:
            case 30:
                if (lastActivityRef != null && lastActivityRef.get() != null) {
                    SOAlert.start(lastActivityRef.get(), event.getData(), event.getClose());
                    response = new BridgeResponse(JavaUtils.buildCallback(event.getSuccess()));
                    break;
                }

            case 10:
                if (lastActivityRef != null && lastActivityRef.get() != null) {
                    // The snackbar is built on the main thread from the content view, and the
                    // activity is read again inside run. Success has already been returned by
                    // then.
                    getStateMachine().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup content = AndroidUtils.getContentView(lastActivityRef.get());
                            new SOSnackbar(content, event.getData(), event.getClose());
                        }
                    });

                    response = new BridgeResponse(JavaUtils.buildCallback(event.getSuccess()));
                    break;
                }

            default:
                Timber.e("bridgeLibShow() No applet was compatible with for this SHOW . bridge data: %s", event.toString());
                bridgeBusy = false;
                response = new BridgeResponse(JavaUtils.buildCallback(event.getFail()));
        }
        return response;
    }

    /**
     * Returns the installer package name reported by PackageManager, or "unknown" when it reports
     * none.
     */
    private String getInstallerName() {
        String installer;
        if (installerName != null) {
            installer = installerName;
        }
        else {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            installer = packageManager.getInstallerPackageName(packageName);
            if (installer == null)
                installer = "unknown";
        }
        return installer;
    }
}
