/*
 * Supplies shared helpers: a Gson that handles only exposed fields, one Volley queue, and the
 * SDK's private preferences file.
 */
package com.synotor.sdk.inner.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.synotor.sdk.inner.Keys;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class UtilsModule {

    /**
     * Only @Expose fields are read and written (the screenshot pojo holds an activity and a bitmap).
     */
    @Provides
    @Singleton
    public Gson provideGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * One queue (and its threads) for the whole SDK.
     */
    @Provides
    @Singleton
    public RequestQueue provideRequestQueue(Context context) {
        // Volley starts the queue's threads as soon as it is created, which happens on the first
        // request for it.
        return Volley.newRequestQueue(context);
    }

    /**
     * Unscoped, so each request opens the named file again; private mode limits it to this app,
     * and Tracker reads the same file.
     */
    @Provides
    public SharedPreferences provideSharedPreferences(Context context) {
        return context.getSharedPreferences(Keys.GEN.FILE_NAME.getValue(), Context.MODE_PRIVATE);
    }
}
