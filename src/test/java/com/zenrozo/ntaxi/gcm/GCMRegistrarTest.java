/*
 * Checks the GCM registration path under Robolectric. A registration is expected to start
 * GCMIntentService; the test runs that service itself on the very intent it was started with. The
 * message the service then broadcasts is caught by a receiver registered on the application. One
 * test registers with no push service on the device and expects an error. The other broadcasts a
 * registration answer itself, and expects the id to be both relayed and stored.
 */
package com.zenrozo.ntaxi.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zenrozo.ntaxi.GCMIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GCMRegistrarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in splashHears; each test gets a new instance, so the list starts
     * empty and the size check counts only this test's broadcasts.
     */
    private final List<Intent> heard = new ArrayList<Intent>();

    /** Runs the service GCMIntentService as the receiver starts it; returns what the splash hears. */
    private Intent splashHears() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
        // Takes the earliest service start that Robolectric recorded; if nothing started a service
        // this is null and the next line fails with an exception.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // setupService creates the service and runs its lifecycle, and calling onHandleIntent
        // directly does the work synchronously on the test's thread.
        Robolectric.setupService(GCMIntentService.class).onHandleIntent(started);
        // The broadcast reaches the receiver through the main looper, so it is idled before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message is required; a second broadcast would show the service announcing
        // twice.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    /** SplashActivity.setUpGCM's calls, with no push service on the phone. */
    @Test
    public void withoutPushServiceTheSplashHearsPhoneRegistrationError() {
        GCMRegistrar.checkDevice(app);
        GCMRegistrar.checkManifest(app);
        // An empty id means nothing is stored yet, so registering is the branch taken.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");

        Intent heard = splashHears();
        assertTrue(heard.getBooleanExtra("error", false));
        assertEquals("PHONE_REGISTRATION_ERROR", heard.getStringExtra("errId"));
    }

    /** A push service's answer reaches the manifest's receiver, and the id is kept. */
    @Test
    public void registrationAnswerIsKeptAndRelayed() {
        // Addressed with the package name as its category, this answer takes the
        // receiver-to-service path that splashHears then follows.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app.getPackageName()).putExtra("registration_id", "abc"));
        // Lets the registered receiver handle the broadcast and start the service before
        // splashHears looks for that start.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("abc", splashHears().getStringExtra("token"));
        // The id must also be persisted, so a later getRegistrationId returns "abc" rather than
        // "".
        assertEquals("abc", GCMRegistrar.getRegistrationId(app));
    }
}
