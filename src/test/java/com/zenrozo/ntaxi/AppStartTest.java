/*
 * Starts TaxiService and GoogleWebServices once for the class and checks two things against them.
 * First, a failed flag download leaves nothing that blocks a later one. Second, a full launch
 * through AppRun reaches MainActivity with the country list, the ar.png flag file, the
 * LocationService and exactly one TaxiService session carrying the device model, brand and push
 * token.
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.JsonObject;
import com.zenrozo.ntaxi.gcm.GCMRegistrar;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.ui.MainActivity;
import com.zenrozo.ntaxi.util.SerializerController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.TaxiService;

/**
 * The app's start, as a device runs it (README: "Start the app"): from the launcher intent to the
 * map, with a screenshot of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** A flag whose download fails (its host unreachable) leaves no file behind, so a later start downloads it. */
    @Test
    public void flagNotDownloadedIsDownloadedNextTime() throws Exception {
        // Deleting the file first makes the final length depend only on these two downloads.
        File flag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ar.png");
        flag.delete();
        // With the server stopped, the first download finds nothing listening on port 8095.
        TaxiService.stop();
        SerializerController.downloadFile("http://127.0.0.1:8095/flags/ar.png", "ar.png", RuntimeEnvironment.getApplication());
        TaxiService.start(8095);
        SerializerController.downloadFile("http://127.0.0.1:8095/flags/ar.png", "ar.png", RuntimeEnvironment.getApplication());
        assertTrue(flag.length() > 0);
    }

    @Test
    public void startReachesTheMapWithTheCountriesLoaded() {
        // Clears singletons an earlier test in this JVM may have filled, so the country list is
        // loaded again.
        AppRun.forget();
        AppRun run = new AppRun().screenshots(new File("target/screens"));
        run.installPush();
        // The splash sends firstPacket, with the push id, when the push registration answers, and
        // only while it is open: the country list, which closes it, is held here until then.
        synchronized (TaxiService.class) {
            run.launch();
            // until() returns inside the lock, so the lock is released only once a push id has
            // arrived.
            assertTrue(run.until(() -> !Global.get().gcmId.isEmpty()));
        }
        run.waitFor(MainActivity.class);
        assertEquals(4, Global.get().preloadCountry.size());
        assertEquals("Argentina", Global.get().preloadCountry.get(0).getTitle());
        assertTrue(new File(run.app.getFilesDir(), "ar.png").length() > 0);
        assertNotNull(run.service(LocationService.class));
        // The one session is firstPacket's, with the device and its push token.
        assertTrue(run.until(() -> AppRun.sessions().size() > 0));
        JsonObject sessions = AppRun.sessions();
        // Counted only after some session exists, so the check for exactly one does not race the
        // first.
        assertEquals(1, sessions.size());
        JsonObject device = sessions.entrySet().iterator().next().getValue().getAsJsonObject().getAsJsonObject("device");
        // Model and brand are compared joined by a space, so one failure message shows both.
        assertEquals(Build.MODEL + " " + Build.BRAND, device.get("model").getAsString() + " " + device.get("brand").getAsString());
        assertEquals(GCMRegistrar.getRegistrationId(run.app), device.get("token").getAsString());
        // Without this, an empty registration id and an empty token would pass the equality above.
        assertFalse(device.get("token").getAsString().isEmpty());
    }
}
