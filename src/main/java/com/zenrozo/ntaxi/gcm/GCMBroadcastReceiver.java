/*
 * A pass-through that redirects every intent it receives to one service.
 */
package com.zenrozo.ntaxi.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE intents (declared in the manifest) and
 * hands them to com.zenrozo.ntaxi.GCMIntentService. The code's package differs from the app's,
 * so the service is named in full.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String SERVICE = "com.zenrozo.ntaxi.GCMIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        startService(context, intent);
    }

    static void startService(Context context, Intent intent) {
        // Retargets the same intent instead of copying it, so the service still sees the original
        // action and extras. GCMRegistrar also uses this to deliver its own error result.
        intent.setClassName(context, SERVICE);
        context.startService(intent);
    }
}
