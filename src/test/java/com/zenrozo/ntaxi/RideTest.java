/*
 * Drives the app's ride screens end to end under Robolectric against TaxiService, whose control
 * calls move, accept, replace and cancel the driver's car, expire the session, queue failures and
 * report the service's state as JSON. Before each test the Global and DatabaseHelper singletons
 * and the static countDownNear are cleared. Most tests then go through following(), which launches
 * the app, registers a user with user(), dispatches and stores a ride with ride(), and opens
 * FollowOrderActivity with follow(). user() must run before ride() because the dispatch sends the
 * profile that user() sets. ride() sets rideId, which follow(), order(), send() and the state
 * lookups all read. Assertions compare the app's screens, dialogs and local database with
 * TaxiService's recorded state.
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.gcm.GCMRegistrar;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.models.Request;
import com.zenrozo.ntaxi.ui.AcceptNewCabActivity;
import com.zenrozo.ntaxi.ui.DetailOrderActivity;
import com.zenrozo.ntaxi.ui.FollowOrderActivity;
import com.zenrozo.ntaxi.ui.MainActivity;
import com.zenrozo.ntaxi.ui.MessageActivity;
import com.zenrozo.ntaxi.ui.MyOrdersActivity;
import com.zenrozo.ntaxi.util.DateFormatter;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import standin.PushService;
import standin.TaxiService;

/**
 * A ride after its dispatch, against the taxi service stand-in (the driver played by its control
 * calls): followed (J6), reassigned (J7), messages (J8), resumed (J9), in the history (J13), and the
 * rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    @AfterClass
    public static void stop() {
        // Runs once after all tests, because the services are shared across test methods.
        AppRun.stopStandIns();
    }

    private final AppRun run = new AppRun().sound();
    /**
     * Set by user(); ride() sends it with the dispatch and follow() reads its activation code.
     */
    private Profile profile;
    private Place place;
    /**
     * Set by ride() from the dispatch answer. It is the key into state()'s "rides" object and the
     * local myorder row.
     */
    private String rideId;

    @Before
    public void fresh() throws Exception {
        // Nulls the singletons' instance fields so no session, auth code or database kept by an
        // earlier test is reused.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // countDownNear is static, so a value left by an earlier test would break the horn test's
        // first assertion.
        FollowOrderActivity.countDownNear = null;
        AppRun.startStandIns();
    }

    /** J6: the taxi on the map comes to the pickup; "no" first, then the end button, conclude and rate. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rideFollowedToItsEndAndRated() throws Exception {
        FollowOrderActivity follow = following();
        MapView map = follow.findViewById(R.id.map_view);
        // Waits until the route polyline has been added to the map, which shows the first position
        // answer has been drawn.
        assertTrue(run.until(() -> road(map) != null));
        assertEquals(1, ((TextView) follow.findViewById(R.id.btn_message_driver)).getLineCount());
        follow.findViewById(R.id.btn_call_driver).performClick();
        press(R.id.positive);
        follow.findViewById(R.id.btn_follow_share).performClick();
        follow.findViewById(R.id.share_on_twitter).performClick();
        // The dial and the share each record one outside intent. Waiting for two means both have
        // been launched.
        assertTrue(run.until(() -> run.external.size() == 2));
        assertTrue(run.external.stream().anyMatch(i -> "tel:11987650012".equals(i.getDataString())));
        follow.findViewById(R.id.btn_follow_car).performClick();
        assertEquals("2015", text(follow, R.id.car_year));
        // The pin's distance and time label is drawn again as the car comes closer.
        Bitmap label = icon(follow);
        // ride() places the car 2150 m away, so this move leaves it 1350 m away. The next step of
        // 2100 m covers the rest, which brings up the end-of-ride prompt.
        TaxiService.control("move", "metres", "800");
        // Moving the clock 15 s makes the screen send its next status request.
        run.advance(Duration.ofSeconds(15));
        assertTrue(run.until(() -> !icon(follow).sameAs(label)));
        TaxiService.control("move", "metres", "2100");
        run.advance(Duration.ofSeconds(15));
        assertTrue(run.until(() -> getString(R.string.confirm_end_ride).equals(message())));
        // Answering "no" must only close the prompt; the end button then asks again and "yes"
        // concludes the ride.
        press(R.id.negative);
        follow.findViewById(R.id.btn_end_ride).performClick();
        press(R.id.positive);
        assertTrue(run.until(() -> getString(R.string.want_to_rate).equals(message())));
        press(R.id.positive);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rate_driver_bar)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.rate_car_bar)).setRating(3);
        rate.findViewById(R.id.rate_confirm).performClick();
        run.waitFor(MainActivity.class);
        JSONObject ride = state().getJSONObject("rides").getJSONObject(rideId);
        assertTrue(ride.getBoolean("completed"));
        assertEquals(4, ride.getInt("driverRating"));
        assertEquals(3, ride.getInt("carRating"));
        Order order = order();
        // 0 means the stored order is concluded (1 while it is followed, 2 once cancelled).
        assertEquals(0, DatabaseUtil.havePendingRides(run.app));
        // The local order carries the driver's name and both ratings given in the rating dialog.
        assertEquals("Ana Lima", order.getDriver().getName());
        assertEquals(4, order.getDriver().getRate(), 0);
        assertEquals(3, order.getCar().getRate(), 0);
    }

    /** The horn sounds within 300 m; arrival is asked within 100 m of the pickup, not before. */
    @Test
    public void hornWhenNearArrivalWithin100Metres() throws Exception {
        MapView map = following().findViewById(R.id.map_view);
        assertNull(FollowOrderActivity.countDownNear);
        // 2150 m minus 1900 m leaves the car 250 m away, inside 300 m, so the horn countdown is
        // set.
        TaxiService.control("move", "metres", "1900");
        run.advance(Duration.ofSeconds(15));
        assertTrue(run.until(() -> FollowOrderActivity.countDownNear != null));
        // The current route is kept so that a new one can be detected. That proves the request at
        // 130 m was answered before the test checks that no prompt appeared.
        Polyline road = road(map);
        // 250 m minus 120 m leaves 130 m, still beyond 100 m, so no arrival prompt may show.
        TaxiService.control("move", "metres", "120");
        run.advance(Duration.ofSeconds(15));
        assertTrue(run.until(() -> road(map) != road));
        assertNull(message());
        // 130 m minus 60 m leaves 70 m, inside 100 m, so the arrival prompt must appear.
        TaxiService.control("move", "metres", "60");
        run.advance(Duration.ofSeconds(15));
        assertTrue(run.until(() -> getString(R.string.confirm_end_ride).equals(message())));
    }

    /** A ride cancelled while followed is neither pending (1) nor concluded (0): it is 2. */
    @Test
    public void cancelledRideLeavesNoPendingOrder() throws Exception {
        FollowOrderActivity follow = following();
        assertEquals(1, DatabaseUtil.havePendingRides(run.app));
        follow.findViewById(R.id.btn_cancel_call).performClick();
        press(R.id.positive);
        run.waitFor(MainActivity.class);
        assertTrue(state().getJSONObject("rides").getJSONObject(rideId).getBoolean("canceled"));
        assertEquals(2, DatabaseUtil.havePendingRides(run.app));
        // No dialog is left in front after the cancel has returned to the main screen.
        assertNull(message());
    }

    /** Back on the ride from the message screen, its status is still asked once each 15 s. */
    @Test
    public void statusAskedOnceAfterComingBack() throws Exception {
        FollowOrderActivity follow = following();
        follow.findViewById(R.id.btn_message_driver).performClick();
        run.waitFor(MessageActivity.class).onBackPressed();
        run.waitFor(FollowOrderActivity.class);
        // Each status request takes one of the failures queued; the stand-in says how many are left.
        for (int i = 0; i < 10; i++)
            TaxiService.control("fail", "method", "rideInformation", "code", "13");
        // Thirty one-second steps; at one request per 15 s this allows at most two.
        seconds(30);
        // asked is 11 minus the count still pending. For example, 9 pending gives 2 requests, and
        // 8 pending gives 3, which fails the assertion.
        int asked = 11 - new JSONObject(TaxiService.control("fail", "method", "none")).getInt("pending");
        assertTrue(asked + " status requests in 30 s", asked <= 2);
    }

    /** J7: another driver takes the ride; his details are shown and accepting follows him. */
    @Test
    public void reassignedDriverAccepted() throws Exception {
        following();
        TaxiService.control("replace", "car", "101");
        AcceptNewCabActivity cab = run.waitFor(AcceptNewCabActivity.class);
        assertEquals("Carlos Souza", text(cab, R.id.driver_name));
        assertEquals("Corolla", text(cab, R.id.car_model));
        // The year comes with the intent, as the screen is created and before its own poll answers.
        assertEquals("2016", text(Robolectric.buildActivity(AcceptNewCabActivity.class, cab.getIntent()).create().get(), R.id.car_year));
        cab.findViewById(R.id.btn_confirm_call_taxi).performClick();
        FollowOrderActivity follow = run.waitFor(FollowOrderActivity.class);
        assertTrue(run.until(() -> "Carlos Souza".equals(text(follow, R.id.driver_name))));
    }

    /** The ride cancelled while another driver is offered: the screen stays on the news until OK. */
    @Test
    public void reassignedRideCancelledWaitsForOk() throws Exception {
        following();
        TaxiService.control("replace", "car", "101");
        AcceptNewCabActivity cab = run.waitFor(AcceptNewCabActivity.class);
        // The cancel arrives while the new driver's screen is in front.
        TaxiService.control("cancel");
        assertTrue(run.until(() -> getString(R.string.ride_canceled).equals(message())));
        // Twenty seconds span at least one more 15 s request. The screen must neither finish nor
        // replace the cancel dialog during it.
        seconds(20);
        assertTrue(!cab.isFinishing() && getString(R.string.ride_canceled).equals(message()));
        press(R.id.positive);
        run.waitFor(MainActivity.class);
        // 2 marks the stored order as cancelled.
        assertEquals(2, DatabaseUtil.havePendingRides(run.app));
    }

    /** Once the other driver is accepted, his screen asks no more: the ride's cancel shows on the ride screen alone. */
    @Test
    public void acceptedDriverScreenStopsAsking() throws Exception {
        following();
        TaxiService.control("replace", "car", "101");
        AcceptNewCabActivity cab = run.waitFor(AcceptNewCabActivity.class);
        cab.findViewById(R.id.btn_confirm_call_taxi).performClick();
        FollowOrderActivity follow = run.waitFor(FollowOrderActivity.class);
        assertTrue(run.until(() -> "Carlos Souza".equals(text(follow, R.id.driver_name))));
        TaxiService.control("cancel");
        // Thirty-five seconds span more than two 15 s requests, enough for the cab screen to show
        // something if it were still asking.
        seconds(35);
        // Dialogs get a wrapped context, so the base context is compared with the cab screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> ((ContextWrapper) d.getContext()).getBaseContext() == cab));
        assertEquals(getString(R.string.ride_canceled), message());
    }

    /** J8: a message typed to the driver goes out; his answer pushed to the phone shows on the ride screen. */
    @Test
    public void messageSentAndPushedAnswerShown() throws Exception {
        // Push is installed before the ride, so GCMRegistrar holds a registration id when the
        // answer is sent.
        run.installPush();
        FollowOrderActivity follow = following();
        follow.findViewById(R.id.btn_message_driver).performClick();
        MessageActivity screen = run.waitFor(MessageActivity.class);
        // The preset messages are written white (SimpleAdapter's colour -1), on a dark list.
        assertTrue(Color.luminance(((ColorDrawable) screen.findViewById(R.id.list_messages).getBackground()).getColor()) < 0.5);
        ((EditText) screen.findViewById(R.id.edt_message)).setText("Estou na portaria");
        screen.findViewById(R.id.layout_btn_send).performClick();
        run.waitFor(FollowOrderActivity.class);
        // The service records the text as the first entry of the ride's toDriver list.
        assertEquals("Estou na portaria", state().getJSONObject("rides").getJSONObject(rideId).getJSONArray("toDriver").get(0));
        // The answer is pushed to the registration id stored on the device.
        assertTrue(PushService.send(GCMRegistrar.getRegistrationId(run.app), "Chego em 2 minutos"));
        assertTrue(run.until(() -> "Chego em 2 minutos".equals(message())));
        // The answer's dialog belongs to the ride screen that was followed, not to the closed
        // message screen.
        assertSame(follow, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Chego em 2 minutos", shadowOf(nm).getNotification(0).tickerText.toString());
        // The notification's intent cannot be filled in by another app.
        assertTrue(shadowOf(shadowOf(nm).getNotification(0).contentIntent).isImmutable());
    }

    /**
     * J8: a message sent after the session was lost goes out once a login renews it, though the
     * first login fails; when the service no longer knows the user's code, the wait ends after five
     * logins with the communication alert instead of the progress dialog.
     */
    @Test
    public void messageSentAfterTheSessionIsLost() throws Exception {
        user();
        ride();
        // A login first gives the session that expire then ends. The queued login failure makes
        // the first renewal fail, so the message only goes out on the retry.
        call("login", new JSONObject().put("authenticationcode", Global.get().authCode));
        TaxiService.control("expire");
        TaxiService.control("fail", "method", "login", "http", "0");
        MessageActivity screen = send("Estou na portaria");
        // The screen finishes once the send has succeeded.
        assertTrue(run.until(screen::isFinishing));
        assertEquals("Estou na portaria", state().getJSONObject("rides").getJSONObject(rideId).getJSONArray("toDriver").get(0));
        // Starting TaxiService anew on port 8095 means the next logins meet a service without this
        // user.
        TaxiService.start(8095);
        MessageActivity again = send("Na portaria");
        assertTrue(run.until(() -> getString(R.string.alert_communication_off).equals(message())));
        // The alert replaces the progress dialog: no ConsumingDialog is left showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ConsumingDialog && d.isShowing()));
        press(R.id.positive);
        // Pressing OK on the alert closes the message screen.
        assertTrue(again.isFinishing());
    }

    /** The message screen of the ride, opened as FollowOrderActivity opens it, with the text sent. */
    private MessageActivity send(String text) {
        // setup() creates, starts and resumes the screen. It only gets the ride id, and the send
        // uses it.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("rideId", rideId)).setup().get();
        ((EditText) screen.findViewById(R.id.edt_message)).setText(text);
        screen.findViewById(R.id.layout_btn_send).performClick();
        return screen;
    }

    /** J9: after a restart with the ride pending, the app logs in with the stored code and follows it again. */
    @Test
    public void pendingRideResumedAfterRestart() throws Exception {
        user();
        ride();
        // Clearing Global drops the in-memory auth code and session, as a restart does. The expiry
        // then forces a login with the code kept in the database.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        TaxiService.control("expire");
        run.launch();
        run.waitFor(MainActivity.class);
        assertTrue(run.until(() -> getString(R.string.pending_ride2).equals(message())));
        press(R.id.positive);
        FollowOrderActivity follow = run.waitFor(FollowOrderActivity.class);
        assertTrue(run.until(() -> "Ana Lima".equals(text(follow, R.id.driver_name))));
        follow.findViewById(R.id.btn_follow_address).performClick();
        // The address tab shows street and number joined by a comma, unlike the history's label.
        assertEquals("Rua Augusta,1500", text(follow, R.id.address_detail));
    }

    /** J13: a past ride's details, and its driver blocked for the user's next rides. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pastRideDriverBlocked() throws Exception {
        DetailOrderActivity detail = pastRide();
        detail.findViewById(R.id.btn_follow_driver).performClick();
        assertEquals("Ana Lima", text(detail, R.id.driver_name));
        detail.findViewById(R.id.btn_block_driver).performClick();
        // Running the clock briefly lets the confirmation dialog lay out before its button's lines
        // are counted.
        run.advance(Duration.ofMillis(100));
        assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positive)).getLineCount());
        press(R.id.positive);
        assertTrue(run.until(() -> getString(R.string.bloked_success).equals(message())));
        assertTrue(DatabaseUtil.isDriverBloked(run.app, 12));
        // The same driver id is blocked locally and recorded in the service's denied list of its
        // first user.
        assertEquals(12, state().getJSONArray("users").getJSONObject(0).getJSONArray("denied").getInt(0));
    }

    /** Details asked for a ride that is no longer stored: the screen closes. */
    @Test
    public void detailsOfMissingRideClose() {
        run.launch();
        MainActivity main = run.waitFor(MainActivity.class);
        // The id given matches no stored order.
        main.startActivity(new Intent(main, DetailOrderActivity.class).putExtra("order", 404));
        run.advance(Duration.ofSeconds(1));
        // The detail screen has finished, leaving the main screen on top.
        assertSame(main, run.top());
    }

    /** Rated later from the history: the driver's rating, then the car's; the ride stays concluded. */
    @Test
    public void ratingLaterSendsDriverThenCar() throws Exception {
        DetailOrderActivity detail = pastRide();
        detail.findViewById(R.id.btn_rate).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rate_driver_bar)).setRating(2);
        ((RatingBar) rate.findViewById(R.id.rate_car_bar)).setRating(4);
        rate.findViewById(R.id.rate_confirm).performClick();
        // The car's rating is sent second, so once it is stored locally the driver's has been sent
        // too.
        assertTrue(run.until(() -> order().getCar().getRate() == 4));
        JSONObject ride = state().getJSONObject("rides").getJSONObject(rideId);
        assertEquals(2, ride.getInt("driverRating"));
        assertEquals(4, ride.getInt("carRating"));
        assertEquals(2, order().getDriver().getRate(), 0);
        // Rating later leaves the order concluded (0).
        assertEquals(0, DatabaseUtil.havePendingRides(run.app));
    }

    /** A followed ride concluded and left to rate later, opened from the menu's ride history. */
    private DetailOrderActivity pastRide() throws Exception {
        FollowOrderActivity follow = following();
        follow.findViewById(R.id.btn_end_ride).performClick();
        press(R.id.positive);
        assertTrue(run.until(() -> getString(R.string.want_to_rate).equals(message())));
        // Declining the rating leaves it to be given later from the history.
        press(R.id.negative);
        ListView menu = run.waitFor(MainActivity.class).findViewById(R.id.list_menu);
        // Position 3 of the main menu opens the ride history.
        menu.performItemClick(null, 3, 3);
        ListView orders = run.waitFor(MyOrdersActivity.class).findViewById(R.id.my_orders_list);
        // Only the ride of this test is stored, so the history lists exactly one order.
        assertEquals(1, orders.getCount());
        orders.performItemClick(null, 0, 0);
        DetailOrderActivity detail = run.waitFor(DetailOrderActivity.class);
        // Waits for the address label, which shows the details have been loaded.
        assertTrue(run.until(() -> "Rua Augusta 1500,Consolação".equals(text(detail, R.id.label_address))));
        return detail;
    }

    /** Launch, then a registered user's ride, followed as AcceptRideActivity's accept opens it. */
    private FollowOrderActivity following() throws Exception {
        run.launch();
        run.waitFor(MainActivity.class);
        // Waits until launch has obtained a session id, so the service calls in user() and ride()
        // run after it.
        assertTrue(run.until(() -> Global.get().jsessionid != null));
        user();
        ride();
        follow();
        FollowOrderActivity follow = run.waitFor(FollowOrderActivity.class);
        assertTrue(run.until(() -> "Ana Lima".equals(text(follow, R.id.driver_name))));
        return follow;
    }

    /** Moves the device's clock on a second at a time, giving the stand-in time to answer in between. */
    private void seconds(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Each step moves the device clock one second and then sleeps 50 ms of real time, so
            // 30 steps take about 1.5 s of wall time while TaxiService answers on its own threads.
            run.advance(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    private static Bitmap icon(FollowOrderActivity follow) {
        // Reads the private marker's icon by reflection; renaming taxiMarker or mIcon breaks this.
        // The cast expects a BitmapDrawable icon.
        return ((BitmapDrawable) ReflectionHelpers.getField(ReflectionHelpers.getField(follow, "taxiMarker"), "mIcon")).getBitmap();
    }

    private static Polyline road(MapView map) {
        // Returns the first Polyline overlay, or null before any route is drawn. Callers use a new
        // instance as a sign that the route was redrawn.
        return (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().orElse(null);
    }

    private Order order() {
        // Reads the myorder row whose ride_id is rideId, so ride() must have stored it.
        Cursor c = DatabaseUtil.getMyOrders(run.app, new BasicNameValuePair("ride_id", rideId), "myorder", null);
        c.moveToFirst();
        Order order = new Order(c);
        c.close();
        return order;
    }

    private static JSONObject state() throws Exception {
        // The whole service state. "rides" is keyed by ride id and "users" is an array.
        return new JSONObject(TaxiService.control("state"));
    }

    private String getString(int id) {
        return run.app.getString(id);
    }

    /** A user registered and activated on the service, with the profile ActivationActivity stores. */
    private void user() throws Exception {
        // addUser returns the activation code, and activeUser exchanges it for the authentication
        // code.
        String act = call("addUser", new JSONObject().put("firstname", "Rita").put("lastname", "Melo").put("mobile", 11987654321L)
                .put("countrycode", "55")).getString("activationcode");
        String auth = call("activeUser", new JSONObject().put("activationcode", act)).getString("authenticationcode");
        profile = new Profile();
        profile.setName("Rita");
        profile.setLastName("Melo");
        profile.setPhone("(11) 98765-4321");
        profile.setCountry("BR");
        profile.setActivationCode(act);
        // The profile row is marked active with both codes so the app treats the user as
        // registered. Setting Global's auth code lets later calls authenticate.
        int id = DatabaseUtil.insertProfile(run.app, profile);
        DatabaseUtil.updateFields(run.app, "profiles", Arrays.asList(new BasicNameValuePair("actived", "1"),
                new BasicNameValuePair("actcode", act), new BasicNameValuePair("authcode", auth)), id);
        Global.get().authCode = auth;
    }

    /** A ride dispatched and stored as LoadActivity does, taken by Ana Lima (car 102, 2.15 km away). */
    private void ride() throws Exception {
        place = new Place();
        place.setStreet("Rua Augusta");
        place.setNumber(1500);
        place.setNeighborhood("Consolação");
        place.setCity("São Paulo");
        place.setLat(AppRun.LAT);
        place.setLng(AppRun.LNG);
        place.setValid(true);
        // The dispatch sends the request built from the place together with the user's profile,
        // and answers with the ride's id.
        JSONObject out = call("dispatch", new JSONObject().put("request", new Request(place, "").toJson()).put("customeruser", profile.toJson()));
        rideId = out.getString("ride_id");
        ContentValues v = new ContentValues();
        // The address is stored as URL-encoded JSON of the place.
        v.put("address", URLEncoder.encode(place.toJson().toString(), "UTF-8"));
        v.put("car", "");
        v.put("driver", "");
        v.put("number", place.getNumber());
        v.put("complement", "");
        v.put("payment", "001");
        v.put("observation", "");
        v.put("favorite", 1);
        v.put("completed", 1);
        v.put("ride_id", rideId);
        v.put("inserted", DateFormatter.format("E dd/MM/yyyy - HH:mm", new Date()));
        v.put("latitude", place.getLat());
        v.put("longitude", place.getLng());
        v.put("street", place.getStreet());
        v.put("card_id", "");
        DatabaseUtil.insertValue(run.app, v, "myorder");
        // The car accepts only after the local row is stored, so the followed screen finds its
        // order.
        TaxiService.control("accept", "car", "102");
    }

    /** FollowOrderActivity opened with the extras AcceptRideActivity's accept gives it. */
    private void follow() throws Exception {
        // run.top() serves as the context, so the screen is opened from whatever activity is in
        // front.
        run.top().startActivity(new Intent(run.top(), FollowOrderActivity.class).putExtra("activationCode", profile.getActivationCode())
                .putExtra("rideId", rideId).putExtra("place", place.toJson().toString()).putExtra("observation", ""));
    }

    private JSONObject call(String method, JSONObject in) throws Exception {
        // A one-element array holds the answer because the callback can only write to effectively
        // final captures.
        String[] out = new String[1];
        new ServiceConsumer(run.app, method, in, new ServiceConsumer.OnServiceResponse() {
            public void onResponse(String response) {
                out[0] = response;
            }

            public void onError(Exception e) {
                // An error is turned into JSON with an "error" key, so the caller always parses a
                // JSONObject.
                out[0] = "{\"error\":\"" + e + "\"}";
            }
        }).consume(false);
        // Blocks until either callback has written its result.
        assertTrue(run.until(() -> out[0] != null));
        return new JSONObject(out[0]);
    }

    private static String text(android.app.Activity a, int id) {
        TextView v = a.findViewById(id);
        // Returns null when the view is absent, so the polling lambdas can call it before a screen
        // is laid out.
        return v == null ? null : v.getText().toString();
    }

    /** The message of the dialog in front, if one is showing. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is not showing, or when it has no message view.
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private static void press(int button) {
        // Clicks the given button of the latest dialog, so a dialog must have been shown.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
