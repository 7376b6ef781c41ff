/*
 * Drives the app from launch through AppRun and checks how the pickup Place in Global is chosen:
 * by the map's centre, by the GPS button, by a tapped nearby place or by a typed search. Reverse
 * geocoding and place details come from the GoogleWebServices server, started once for the class.
 * Tests that stop it to lose the network restart it on port 8096 in a finally block, so later
 * tests still find it. Typed searches go to the HostGeocoder shadow, whose static answers a test
 * sets before tapping search. run.until and run.waitFor poll the app while a test waits.
 */
package com.zenrozo.ntaxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenrozo.ntaxi.AppRun;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.GoogleWebServices;

/** J2's address and J3 (choosing the pickup) against the Google web services stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressJobsTest.HostGeocoder.class)
public class AddressJobsTest {

    /**
     * The host's geocoder. Robolectric's ShadowGeocoder answers a name lookup only in its listener
     * form; the blocking form that Addressv2 calls goes, on sdk 35, to a platform service that
     * never answers. This one answers it with the addresses a test sets, or fails as without
     * network when they are null.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so it is shared by every test in the class; null makes each lookup fail with an
         * IOException.
         */
        static List<Address> answers;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (answers == null)
                throw new IOException("no network");
            // Capped at maxResults: with two answers and a maximum of 1, only the first is
            // returned, as a view onto answers.
            return answers.subList(0, Math.min(maxResults, answers.size()));
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once before any test, so every test talks to the same servers.
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** The user drags the map until its centre is (lat, lng) and lets go; returns the address bar. */
    private static TextView drag(AppRun run, MainActivity main, double lat, double lng) {
        // Both touch events share down time t, and the up event is stamped t + 300 to match the
        // 300 ms advanced between them.
        long t = SystemClock.uptimeMillis();
        main.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The centre moves between the down and up events, so lifting the finger finds the map
        // already at the new point.
        main.map.getController().setCenter(new GeoPoint(lat, lng));
        run.advance(Duration.ofMillis(300));
        main.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 100, 0));
        return main.findViewById(R.id.label_address);
    }

    /** From the start to Addressv2 opened by the places button, with the map on the device's point. */
    private static Addressv2 places(AppRun run) {
        run.launch();
        MainActivity main = run.waitFor(MainActivity.class);
        TextView label = drag(run, main, AppRun.LAT, AppRun.LNG);
        // Waits until the start position has been geocoded before the places button is tapped.
        assertTrue(run.until(() -> label.getText().toString().equals("Avenida Paulista")));
        main.findViewById(R.id.btn_places).performClick();
        Addressv2 screen = run.waitFor(Addressv2.class);
        // Ready only once the places list exists and the progress dialog is no longer showing.
        assertTrue(run.until(() -> screen.places != null && !screen.progress.isShowing()));
        return screen;
    }

    /** J2: the start and the "GPS" button show the address of the device's point, which becomes the pickup. */
    @Test
    public void theStartAndGpsShowTheDevicesAddress() {
        AppRun run = new AppRun();
        run.launch();
        MainActivity main = run.waitFor(MainActivity.class);
        TextView label = main.findViewById(R.id.label_address);
        // The device's position alone must put Avenida Paulista in the bar, before any drag.
        assertTrue(run.until(() -> label.getText().toString().equals("Avenida Paulista")));
        drag(run, main, -23.5555, -46.6620);
        assertTrue(run.until(() -> label.getText().toString().equals("Rua da Consolação")));
        main.findViewById(R.id.btn_set_address).performClick();
        // The GPS fix moves the map back to the device's point, so the bar returns to Avenida
        // Paulista.
        run.gps();
        assertTrue(run.until(() -> label.getText().toString().equals("Avenida Paulista")));
        // The tolerance is 1e-3 degrees, since the pickup comes from the map centre rather than
        // the exact fix.
        assertEquals(AppRun.LAT, Global.get().place.getLat(), 1e-3);
    }

    @Test
    public void movingTheMapGeocodesItsCentreAndWithoutNetworkWarns() throws Exception {
        AppRun run = new AppRun();
        run.launch();
        MainActivity main = run.waitFor(MainActivity.class);
        TextView label = drag(run, main, -23.5505, -46.6340);
        assertTrue(run.until(() -> label.getText().toString().equals("Praça da Sé")));
        Place place = Global.get().place;
        assertEquals("Sé", place.getNeighborhood());
        assertEquals("São Paulo", place.getCity());
        assertEquals(-23.5505, place.getLat(), 1e-4);

        // With the server down the next geocoding fails. The finally block restarts it even when
        // an assertion fails.
        GoogleWebServices.stop();
        try {
            drag(run, main, -23.5450, -46.6400);
            // Waits for any showing dialog, then requires its message to be the internet warning.
            assertTrue(run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(main.getString(R.string.alert_internet_out),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        } finally {
            GoogleWebServices.start(8096);
        }
    }

    @Test
    public void aTappedNearbyPlaceComesBackAsThePickup() {
        AppRun run = new AppRun();
        Addressv2 screen = places(run);
        assertEquals("Avenida Paulista", screen.street.getText().toString());
        // places has two entries, yet Parque Trianon's row is at adapter position 2, so the
        // adapter shows rows besides the places.
        assertEquals(2, screen.places.size());
        assertEquals("MASP", screen.places.get(0).getNeighborhood());
        // The row must be laid out first; findViewHolderForAdapterPosition returns null for rows
        // that are not bound.
        screen.placeList.scrollToPosition(2);
        assertTrue(run.until(() -> screen.placeList.findViewHolderForAdapterPosition(2) != null));
        RecyclerView.ViewHolder row = screen.placeList.findViewHolderForAdapterPosition(2);
        assertEquals("Parque Trianon", ((TextView) row.itemView.findViewById(R.id.simple_item_title)).getText().toString());
        row.itemView.performClick();

        MainActivity main = run.waitFor(MainActivity.class);
        // obs is the observation_place text, a space, and the tapped place's name.
        assertEquals(main.getString(R.string.observation_place) + " Parque Trianon", main.obs);
        // The bar shows the street from the place's details, not the place's name; number and
        // coordinates come from the details too.
        assertEquals("Rua Peixoto Gomide", ((TextView) main.findViewById(R.id.label_address)).getText().toString());
        assertEquals(949, Global.get().place.getNumber());
        assertEquals(-23.5617, Global.get().place.getLat(), 1e-9);
        assertEquals(-46.6569, Global.get().place.getLng(), 1e-9);
    }

    @Test
    public void aTappedPlaceWithoutDetailsIsNotThePickup() throws Exception {
        AppRun run = new AppRun();
        Addressv2 screen = places(run);
        screen.placeList.scrollToPosition(2);
        assertTrue(run.until(() -> screen.placeList.findViewHolderForAdapterPosition(2) != null));
        // Stopped only after the row is visible, so only the details fetch that follows the tap
        // fails, and obs stays empty.
        GoogleWebServices.stop();
        try {
            screen.placeList.findViewHolderForAdapterPosition(2).itemView.performClick();
            assertEquals("", run.waitFor(MainActivity.class).obs);
        } finally {
            GoogleWebServices.start(8096);
        }
    }

    /**
     * Every address has the same neighbourhood and city; the number is kept as text, so "900A" is
     * possible.
     */
    private static Address address(String street, String number, double lat, double lng) {
        Address a = new Address(Locale.getDefault());
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setSubLocality("Consolação");
        a.setLocality("São Paulo");
        a.setAddressLine(0, street + ", " + number);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void typedSearchSuggestsSeveralHitsAndReturnsASingleOne() {
        AppRun run = new AppRun();
        Addressv2 screen = places(run);
        screen.street.setText("Rua Augusta");
        screen.number.setText("900");
        // Two answers make the search show a suggestions dialog with one row per address.
        HostGeocoder.answers = Arrays.asList(address("Rua Augusta", "900", -23.5530, -46.6530),
                address("Rua Augusta", "900A", -23.5660, -46.6640));
        screen.button.performClick();
        assertTrue(run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog suggestions = ShadowDialog.getLatestDialog();
        assertEquals(2, ((RecyclerView) suggestions.findViewById(R.id.sugestion_list)).getAdapter().getItemCount());
        suggestions.dismiss();

        // A null list makes the geocoder throw, which must end the search with the invalid_address
        // toast.
        HostGeocoder.answers = null;
        screen.button.performClick();
        assertTrue(run.until(() -> !screen.isSearching));
        // The latest dialog is still the dismissed suggestions, so it not showing proves no new
        // dialog appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());

        // A single answer skips the suggestions and goes straight back to the map as the pickup.
        HostGeocoder.answers = Arrays.asList(address("Rua Augusta", "900", -23.5530, -46.6530));
        screen.button.performClick();
        run.waitFor(MainActivity.class);
        Place place = Global.get().place;
        assertEquals("Rua Augusta", place.getStreet());
        // The number text "900" ends up as the int 900, and the neighbourhood comes from the
        // sub-locality.
        assertEquals(900, place.getNumber());
        assertEquals("Consolação", place.getNeighborhood());
        assertEquals(-23.5530, place.getLat(), 1e-9);
    }

    /** The details' components give street, number, neighbourhood and city; an unknown place is invalid. */
    @Test
    public void placeDetailsGiveTheAddressParts() {
        // Called directly, with no screen involved, against the details the server has for this
        // id.
        Place place = GooglePlacesConsumer.getSinglePlace("sp-edificio-italia");
        assertTrue(place.isValid());
        assertEquals("Avenida Ipiranga", place.getStreet());
        assertEquals(344, place.getNumber());
        assertEquals("República", place.getNeighborhood());
        assertEquals("São Paulo", place.getCity());
        // An unknown id yields an invalid Place rather than null or an exception.
        assertFalse(GooglePlacesConsumer.getSinglePlace("nowhere").isValid());
    }
}
