/*
 * Wires the SDK's objects by hand in the way Dagger does. The constructor turns each module method
 * into a Provider and wraps the Gson, request queue and JS interface bindings in DoubleCheck, so
 * each of those is built only once per component. It then hands the providers to each class's
 * MembersInjector. The inject methods only fill the fields of an object passed in. Modules come
 * from the Builder and are read at the first get, not at build, so every module a binding uses
 * must be set before any injection.
 */
package com.synotor.sdk.inner.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.bridge.JSInterface;
import com.synotor.sdk.inner.capture.CaptureController;
import com.synotor.sdk.inner.capture.CaptureController_MembersInjector;
import com.synotor.sdk.inner.capture.state.StateRecorder;
import com.synotor.sdk.inner.capture.state.StateRecorder_MembersInjector;
import com.synotor.sdk.inner.di.modules.ActivitiesModule;
import com.synotor.sdk.inner.di.modules.AppContextModule;
import com.synotor.sdk.inner.di.modules.ConfigModule;
import com.synotor.sdk.inner.di.modules.JSInterfaceModule;
import com.synotor.sdk.inner.di.modules.UtilsModule;
import com.synotor.sdk.inner.fsm.StateMachine;
import com.synotor.sdk.inner.fsm.StateMachine_MembersInjector;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.init.WebViewManager;
import com.synotor.sdk.inner.init.WebViewManager_MembersInjector;
import com.synotor.sdk.inner.init.state.StateInit;
import com.synotor.sdk.inner.init.state.StateInit_MembersInjector;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.logs.LogUploadHandler;
import com.synotor.sdk.inner.logs.LogUploadHandler_MembersInjector;
import com.synotor.sdk.inner.player.states.StatePlayer;
import com.synotor.sdk.inner.player.states.StatePlayer_MembersInjector;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

/**
 * The component as Dagger would generate it (no annotation processor runs in this build): the
 * modules' bindings as providers, @Singleton ones held once, handed to the *_MembersInjector classes.
 */
public final class DaggerSynoTorComponent implements SynoTorComponent {
    /**
     * One injector per injectable class, built once in the constructor and reused on every inject
     * call.
     */
    private final MembersInjector<CaptureController> captureControllerInjector;
    private final MembersInjector<StateMachine> stateMachineInjector;
    private final MembersInjector<WebViewManager> webViewManagerInjector;
    private final MembersInjector<LogUploadHandler> logUploadHandlerInjector;
    private final MembersInjector<StateRecorder> stateRecorderInjector;
    private final MembersInjector<StatePlayer> statePlayerInjector;
    private final MembersInjector<StateInit> stateInitInjector;

    private DaggerSynoTorComponent(final Builder builder) {
        // The lambdas read the builder's module fields at each get, not now: a module left unset
        // fails only when a binding that needs it is first used.
        final Provider<Context> context = () -> builder.appContextModule.provideContext();
        // Unwrapped providers call their module again on every get; the context, config and
        // screens map modules return the same object they were built with each time.
        Provider<SynoTorConfig> config = () -> builder.configModule.provideConfig();
        Provider<ScreensMap> screensMap = () -> builder.activitiesModule.provideScreensMap();
        // DoubleCheck makes the first get build the Gson and every later get return that same
        // instance, matching the module's @Singleton.
        final Provider<Gson> gson = DoubleCheck.provider(() -> builder.utilsModule.provideGson());
        // Built once, from the application context, on first use by the recorder, the init state
        // or the log upload handler.
        Provider<RequestQueue> requestQueue = DoubleCheck.provider(() -> builder.utilsModule.provideRequestQueue(context.get()));
        // Not cached: each get asks the context for the preferences file again.
        Provider<SharedPreferences> preferences = () -> builder.utilsModule.provideSharedPreferences(context.get());
        // The JS interface receives the cached Gson, so it and the recorder and player states
        // parse with the same instance.
        Provider<JSInterface> jsInterface = DoubleCheck.provider(() -> builder.jSInterfaceModule.provideJSInterface(gson.get()));
        // Passed first to the recorder and player injectors for their AState supertype, and it
        // fills nothing there.
        MembersInjector<AState> noOp = MembersInjectors.noOp();

        captureControllerInjector = CaptureController_MembersInjector.create(context, config, screensMap);
        stateMachineInjector = StateMachine_MembersInjector.create(context, screensMap);
        webViewManagerInjector = WebViewManager_MembersInjector.create(jsInterface);
        logUploadHandlerInjector = LogUploadHandler_MembersInjector.create(requestQueue, config);
        stateRecorderInjector = StateRecorder_MembersInjector.create(noOp, context, screensMap, gson, requestQueue, config);
        statePlayerInjector = StatePlayer_MembersInjector.create(noOp, context, screensMap, preferences, gson, config);
        stateInitInjector = StateInit_MembersInjector.create(context, requestQueue, config);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each inject fills the given object's fields from fresh provider calls, so cached bindings
     * give shared objects and uncached ones are fetched again.
     */
    @Override public void inject(CaptureController captureController) { captureControllerInjector.injectMembers(captureController); }
    @Override public void inject(StateMachine stateMachine) { stateMachineInjector.injectMembers(stateMachine); }
    @Override public void inject(WebViewManager webViewManager) { webViewManagerInjector.injectMembers(webViewManager); }
    @Override public void inject(LogUploadHandler logUploadHandler) { logUploadHandlerInjector.injectMembers(logUploadHandler); }
    @Override public void inject(StateRecorder stateRecorder) { stateRecorderInjector.injectMembers(stateRecorder); }
    @Override public void inject(StatePlayer statePlayer) { statePlayerInjector.injectMembers(statePlayer); }
    @Override public void inject(StateInit stateInit) { stateInitInjector.injectMembers(stateInit); }

    /**
     * build checks none of the modules, so a missing one shows up only later, as a
     * NullPointerException when its binding is first requested.
     */
    public static final class Builder {
        private AppContextModule appContextModule;
        private ConfigModule configModule;
        private UtilsModule utilsModule;
        private ActivitiesModule activitiesModule;
        private JSInterfaceModule jSInterfaceModule;

        private Builder() {
        }

        public Builder appContextModule(AppContextModule module) { appContextModule = module; return this; }
        public Builder configModule(ConfigModule module) { configModule = module; return this; }
        public Builder utilsModule(UtilsModule module) { utilsModule = module; return this; }
        public Builder activitiesModule(ActivitiesModule module) { activitiesModule = module; return this; }
        public Builder jSInterfaceModule(JSInterfaceModule module) { jSInterfaceModule = module; return this; }

        public SynoTorComponent build() {
            return new DaggerSynoTorComponent(this);
        }
    }
}
