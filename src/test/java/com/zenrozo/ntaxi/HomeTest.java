/*
 * Drives the app through AppRun, with fresh TaxiService and GoogleWebServices servers for each
 * test. It covers the launch alerts, the map's taxi and favourite markers, the side menu's screens
 * and quit, and the periodic position reports counted in TaxiService's sessions. asks() finds
 * dialogs by their message text and answer() presses their buttons. pick() opens menu entries by
 * list position, pins() reads markers as rounded coordinate strings, and positions() sums the
 * reported positions. until() polls in real time, while advance() moves the device clock in whole
 * seconds through the 30 s cycles.
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.ui.CardList;
import com.zenrozo.ntaxi.ui.Coupon;
import com.zenrozo.ntaxi.ui.FavoriteActivity;
import com.zenrozo.ntaxi.ui.MainActivity;
import com.zenrozo.ntaxi.ui.MyOrdersActivity;
import com.zenrozo.ntaxi.ui.SignupActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.TaxiService;

/** The start's alerts (J1), the map home (J2), the side menu and quit (J18), the position report (J19). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppRun run;

    @AfterClass
    public static void stop() {
        // Stopped only after the class; fresh() starts them again before each test.
        AppRun.stopStandIns();
    }

    /** Each case starts a fresh install against fresh stand-ins. */
    @Before
    public void fresh() throws Exception {
        AppRun.startStandIns();
        AppRun.forget();
        run = new AppRun();
    }

    @Test
    public void splashWaitsForGpsThenRetriesTheFailedService() {
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Makes TaxiService answer countryInformation with HTTP 500, so the splash's data call
        // fails after the GPS alert.
        TaxiService.control("fail", "method", "countryInformation", "http", "500");
        run.launch();
        assertTrue(run.until(() -> asks(R.string.alert_location_off)));
        // GPS is back on before the alert is confirmed, so the splash finds it on when it returns
        // from settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        answer(R.id.positive);
        assertTrue(run.until(() -> !run.external.isEmpty()));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, run.external.get(0).getAction());
        // Hands the splash a cancelled result under request code 1, as if the user had left the
        // location settings.
        run.comeBack(1, Activity.RESULT_CANCELED, null);
        assertTrue(run.until(() -> asks(R.string.alert_communication_out)));
        // Confirming retries the call; reaching MainActivity shows the retry got through.
        answer(R.id.positive);
        run.waitFor(MainActivity.class);
    }

    @Test
    public void splashClosesTheNetworkAlertWhenItOpensTheSettings() {
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run.launch();
        assertTrue(run.until(() -> asks(R.string.alert_internet_off)));
        Dialog first = ShadowDialog.getLatestDialog();
        answer(R.id.positive);
        assertTrue(run.until(() -> !run.external.isEmpty()));
        assertEquals(Settings.ACTION_SETTINGS, run.external.get(0).getAction());
        // Hands the splash a cancelled result under request code 2, as if the user had left the
        // general settings.
        run.comeBack(2, Activity.RESULT_CANCELED, null);
        // Checked without waiting: the alert is up again at once on return, and it is a new
        // dialog, since the first one is no longer showing.
        assertTrue(asks(R.string.alert_internet_off));
        assertFalse(first.isShowing());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the negative button lets the start go on to the map.
        answer(R.id.negative);
        run.waitFor(MainActivity.class);
    }

    @Test
    public void mapShowsTheTaxisAndFollowsThemWithTheFavouritesPinned() {
        ContentValues v = new ContentValues();
        // Stores a profile row and one uncompleted favourite order at -23.57,-46.65, with the
        // order's text columns left as empty strings.
        for (String c : "name lastname phone".split(" ")) v.put(c, "1");
        v.put("country", "BR");
        DatabaseHelper.getInstance(run.app).database.insert("profiles", null, v);
        v = new ContentValues();
        for (String c : "address number complement payment observation driver car card_id".split(" ")) v.put(c, "");
        v.put("favorite", 1);
        v.put("completed", 0);
        v.put("latitude", -23.57);
        v.put("longitude", -46.65);
        DatabaseHelper.getInstance(run.app).database.insert("myorder", null, v);
        run.launch();
        MapView map = (MapView) run.waitFor(MainActivity.class).findViewById(R.id.map_view);
        assertEquals(4, Global.get().preloadMessage.size());
        // Draws each round because the osmdroid map scrolls only when drawn; the center must come
        // within 1e-4 degrees of the device's latitude.
        assertTrue(run.until(() -> {
            run.draw();
            return Math.abs(map.getMapCenter().getLatitude() - AppRun.LAT) < 1e-4;
        }));
        // One 30 s cycle of device time lets the taxi poll run.
        run.advance(Duration.ofSeconds(30));
        // Six markers here, one more than the five the next test sees with no favourite stored;
        // the favourite is the one at -23.5700,-46.6500.
        assertTrue(run.until(() -> pins(map).size() == 6));
        assertTrue(pins(map).containsAll(List.of("-23.5700,-46.6500", "-23.5614,-46.6559", "-23.5330,-46.6350")));
        // Moves car 104 in TaxiService. After the next cycle a pin must be at the new place and
        // the pin at the device's coordinates must be gone.
        TaxiService.control("move", "car", "104", "lat", "-23.56", "lng", "-46.654");
        run.advance(Duration.ofSeconds(30));
        assertTrue(run.until(() -> pins(map).contains("-23.5600,-46.6540")));
        assertFalse(pins(map).contains("-23.5614,-46.6559"));
    }

    /** A taxi answer that comes while another screen is up leaves the updates going on the return; the GPS rests meanwhile. */
    @Test
    public void taxisComeBackAfterAnAnswerWhileAwayAndTheGpsRestsMeanwhile() {
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        run.launch();
        MainActivity main = run.waitFor(MainActivity.class);
        MapView map = (MapView) main.findViewById(R.id.map_view);
        assertTrue(run.until(() -> {
            run.draw();
            return Math.abs(map.getMapCenter().getLatitude() - AppRun.LAT) < 1e-4;
        }));
        run.advance(Duration.ofSeconds(30));
        // Five markers, since no favourite is stored in this test.
        assertTrue(run.until(() -> pins(map).size() == 5));
        // The stand-in answers the next poll only once the favourites screen is up.
        synchronized (TaxiService.class) {
            // The advance triggers the poll and pick(2) opens the favourites; the lock is released
            // only once FavoriteActivity is on top.
            run.advance(Duration.ofSeconds(30));
            pick(2);
            run.waitFor(FavoriteActivity.class);
        }
        long away = System.currentTimeMillis();
        // Gives about one second of real time for the held answer to arrive while MainActivity is
        // covered.
        run.until(() -> System.currentTimeMillis() - away > 1000);
        // While covered, MainActivity is not registered for GPS updates.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(main));
        pick(0);
        run.waitFor(MainActivity.class);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(main));
        // Back on the map the five markers return, so the answer that arrived while away did not
        // stop the updates.
        assertTrue(run.until(() -> pins(map).size() == 5));
    }

    @Test
    public void positionIsReportedEvery30sAlsoAfterALostSession() {
        run.launch();
        run.waitFor(MainActivity.class);
        assertNotNull(run.service(LocationService.class));
        // positions() sums over every session; the first report arrives once the map is reached.
        assertTrue(run.until(() -> positions() == 1));
        run.advance(Duration.ofSeconds(30));
        assertTrue(run.until(() -> positions() == 2));
        TaxiService.control("expire");
        run.advance(Duration.ofSeconds(30));
        long lost = SystemClock.uptimeMillis();
        // The sum falls back to 1, so the expired session's count is gone and a single new report
        // is in.
        assertTrue(run.until(() -> positions() == 1));
        // The new report comes within 30 s of device uptime after the session was lost, not a full
        // cycle later.
        assertTrue(SystemClock.uptimeMillis() - lost < 30000);
        // Matches the state JSON as text; Java prints the two doubles as -23.5614 and -46.6559.
        assertTrue(TaxiService.control("state").contains("\"lat\":" + AppRun.LAT + ",\"lng\":" + AppRun.LNG + ",\"positions\":1"));
    }

    @Test
    public void menuOpensItsScreensAndQuitEndsTheApp() {
        run.launch();
        run.waitFor(MainActivity.class);
        // Index i-1 holds the screen for menu position i; null entries are positions this loop
        // does not open.
        Class<?>[] screens = { SignupActivity.class, FavoriteActivity.class, MyOrdersActivity.class, null, null, null, null, CardList.class, Coupon.class };
        for (int i = 1; i <= screens.length; i++) {
            if (screens[i - 1] == null)
                continue;
            pick(i);
            Activity screen = run.waitFor(screens[i - 1].asSubclass(Activity.class));
            // Screens without the side menu are left through the action bar's home item; those
            // with it go back with pick(0).
            if (screen.findViewById(R.id.list_menu) == null)
                shadowOf(screen).clickMenuItem(android.R.id.home);
            else if (i > 1)
                pick(0);
            else {
                // Only on the first screen, position 7 asks to quit; cancelling must leave the
                // screen open.
                pick(7);
                assertTrue(asks(R.string.dialog_quit_msg) && !screen.isFinishing());
                answer(R.id.negative);
                pick(0);
            }
            run.waitFor(MainActivity.class);
        }
        pick(7);
        answer(R.id.positive);
        // Once quit is confirmed, every screen has finished and LocationService has stopped.
        assertTrue(run.until(() -> run.top() == null && run.service(LocationService.class) == null));
    }

    private void pick(int position) {
        ((ToggleButton) run.top().findViewById(R.id.btn_top_menu)).performClick();
        ListView list = (ListView) run.top().findViewById(R.id.list_menu);
        // Passes no view; the position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    private static boolean asks(int message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Compares the message view's text with the string resource, resolved through the dialog's
        // own context.
        return d != null && d.isShowing()
                && ((TextView) d.findViewById(R.id.message)).getText().toString().equals(d.getContext().getString(message));
    }

    private static void answer(int button) {
        // Throws if no dialog has been shown yet.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static List<String> pins(MapView map) {
        List<String> pins = new ArrayList<String>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker)
                pins.add(String.format(Locale.ROOT, "%.4f,%.4f", ((Marker) o).getPosition().getLatitude(), ((Marker) o).getPosition().getLongitude()));
        return pins;
    }

    private static int positions() {
        int n = 0;
        for (var s : AppRun.sessions().entrySet())
            n += s.getValue().getAsJsonObject().get("positions").getAsInt();
        return n;
    }
}
