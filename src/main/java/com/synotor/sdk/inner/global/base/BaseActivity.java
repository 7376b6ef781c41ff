/*
 * Base activity that injects dependencies from the SDK component in onCreate and, if the subclass
 * opts in, registers with the event bus there and unregisters in onDestroy.
 */
package com.synotor.sdk.inner.global.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.di.ILifecycleComponentInjector;

public abstract class BaseActivity extends FragmentActivity implements ILifecycleComponentInjector {

    private final String className;
    private boolean busRegistered;

    public BaseActivity(){
        // getCanonicalName returns null for anonymous or local subclasses.
        className = this.getClass().getCanonicalName();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inject(SynoTor.getInstance().getSynoTorComponent());

        // The answer is stored, so onDestroy unregisters only what onCreate registered, even if
        // shouldRegisterWithBus would later answer differently.
        busRegistered = shouldRegisterWithBus();
        if (busRegistered) {
            SynoTor.getInstance().getBus().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (busRegistered) {
            SynoTor.getInstance().getBus().unregister(this);
        }
    }

    protected abstract boolean shouldRegisterWithBus();

}
