/*
 * Keeps the push registration id in private shared preferences and starts the registration
 * handshake. register sends the request; the answer, or a locally made error, reaches
 * GCMBaseIntentService.onHandleIntent. That method stores the id through setRegistrationId before
 * calling the app. checkDevice and checkManifest throw early when push cannot work.
 */
package com.zenrozo.ntaxi.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Client side of the push registration. The push service (another app on the phone) answers a
 * REGISTER request with a REGISTRATION intent to GCMBroadcastReceiver; the id it brings is kept
 * here. Where no push service answers, PHONE_REGISTRATION_ERROR is reported the same way.
 */
public final class GCMRegistrar {

    /**
     * Action, permission and package names that GCMBaseIntentService also uses to match incoming
     * intents.
     */
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    static final String PUSH_PACKAGE = "com.google.android.gsf";
    /**
     * Preference file and key of the stored id; getRegistrationId and setRegistrationId must use
     * the same pair.
     */
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Push needs Android 2.2 (API 8) or later.
     */
    public static void checkDevice(Context context) {
        // Only the platform version is checked here; whether a push service is installed is found
        // out by register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * The manifest must declare the app's C2D_MESSAGE permission and a receiver guarded by the
     * push service's SEND permission.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // Throws NameNotFoundException when the app does not define this permission, which
            // becomes the IllegalStateException below.
            pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            // receivers is null when the app declares no receivers. Then, as when no receiver
            // carries the SEND permission, control reaches the throw after the try.
            if (info.receivers != null)
                for (ActivityInfo receiver : info.receivers)
                    if (PERMISSION_SEND.equals(receiver.permission))
                        return;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + packageName + ".permission.C2D_MESSAGE");
        }
        throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
    }

    /**
     * The id the push service gave, or "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        // commit writes synchronously, so the new id is in place before GCMBaseIntentService calls
        // onRegistered or onUnregistered.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, regId).commit();
    }

    /**
     * Asks the push service for an id; the answer arrives later through GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        // Joins the sender ids with commas: ("a", "b") gives "a,b", one id gives itself, and no
        // ids give an empty sender.
        for (String id : senderIds)
            senders.append(senders.length() > 0 ? "," : "").append(id);
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(PUSH_PACKAGE);
        // The PendingIntent is created by this context, so the push service can tell which app is
        // asking.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senders.toString());
        // No resolvable service, or a failed start, means no push service will answer. The check
        // short-circuits, so startService is tried only after a service resolves.
        if (context.getPackageManager().resolveService(intent, 0) == null || context.startService(intent) == null) {
            // A REGISTRATION intent with only an error extra, so onHandleIntent passes it to
            // onError like a real failure.
            Intent error = new Intent(ACTION_REGISTRATION);
            error.putExtra("error", "PHONE_REGISTRATION_ERROR");
            GCMBroadcastReceiver.startService(context, error);
        }
    }

    /**
     * Nothing is held between the calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }
}
