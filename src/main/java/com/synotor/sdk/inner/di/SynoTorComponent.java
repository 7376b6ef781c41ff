/*
 * Declares which SDK classes can have their @Inject fields filled, and the five modules that their
 * bindings come from.
 */
package com.synotor.sdk.inner.di;

import com.synotor.sdk.inner.capture.CaptureController;
import com.synotor.sdk.inner.capture.state.StateRecorder;
import com.synotor.sdk.inner.di.modules.ActivitiesModule;
import com.synotor.sdk.inner.di.modules.AppContextModule;
import com.synotor.sdk.inner.di.modules.ConfigModule;
import com.synotor.sdk.inner.di.modules.JSInterfaceModule;
import com.synotor.sdk.inner.di.modules.UtilsModule;
import com.synotor.sdk.inner.fsm.StateMachine;
import com.synotor.sdk.inner.init.WebViewManager;
import com.synotor.sdk.inner.init.state.StateInit;
import com.synotor.sdk.inner.logs.LogUploadHandler;
import com.synotor.sdk.inner.player.states.StatePlayer;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = {AppContextModule.class, ConfigModule.class, UtilsModule.class, ActivitiesModule.class, JSInterfaceModule.class})
public interface SynoTorComponent {
    // Each overload fills one class; a class not listed here cannot be injected through this
    // component.
    void inject(CaptureController captureController);
    void inject(StateMachine stateMachine);
    void inject(WebViewManager webViewManager);
    void inject(LogUploadHandler logUploadHandler);
    void inject(StateRecorder stateRecorder);
    void inject(StatePlayer statePlayer);
    void inject(StateInit stateInit);
}
