/*
 * Base for started-only services: onBind always throws, so binding to any subclass fails with
 * UnsupportedOperationException naming the class.
 */
package com.synotor.sdk.inner.global.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException(this.getClass().getCanonicalName() + " does not support binding.");
    }
}
