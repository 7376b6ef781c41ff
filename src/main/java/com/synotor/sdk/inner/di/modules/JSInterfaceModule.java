/*
 * Builds the JS interface from the application and the injected Gson; @Singleton makes the
 * component keep a single instance for all web views.
 */
package com.synotor.sdk.inner.di.modules;

import android.app.Application;

import com.google.gson.Gson;
import com.synotor.sdk.inner.bridge.JSInterface;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class JSInterfaceModule {
    private final Application application;

    public JSInterfaceModule(Application application) {
        this.application = application;
    }

    @Provides
    @Singleton
    public JSInterface provideJSInterface(Gson gson) {
        return new JSInterface(application, gson);
    }
}
