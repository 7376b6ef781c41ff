/*
 * Dispatches each handed-over intent on the IntentService worker thread, one at a time, so every
 * callback runs off the main thread. Registration results also update the id that GCMRegistrar
 * stores before the matching callback runs.
 */
package com.zenrozo.ntaxi.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the push intents GCMBroadcastReceiver hands over into calls: a registration result into
 * onRegistered, onUnregistered or onError, a push message into onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        // The name given to IntentService becomes the name of its worker thread.
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            // An id wins over the other extras, so a result carrying both an id and an error
            // counts as a registration. A result with none of the three is ignored.
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                // The old id is read before it is cleared, so onUnregistered gets the id that was
                // dropped. The empty id stored afterwards reads as not registered.
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // The push message is passed on whole, leaving its payload to onMessage; actions other
            // than these two are dropped.
            onMessage(context, intent);
        }
    }
}
