/*
 * Runs ordering end to end. Before each test the servers start and the Global and DatabaseHelper
 * singletons are cleared. An account is registered and activated through the taxi service, and its
 * profile is stored, so the app starts as an activated install. Tests tap through the order
 * screens and steer the drivers with TaxiService.control. They check the request the service
 * recorded, read through state and ride, and the myorder table. The last two tests build
 * OrderActivity alone and hand results back by hand to check the extras it passes to LoadActivity.
 * message and yes read and answer the latest dialog.
 */
package com.zenrozo.ntaxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrozo.ntaxi.AppRun;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.util.ServiceConsumer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import standin.TaxiService;

/**
 * Ordering a taxi (J4), waiting for a driver (J5) and ordering again from a favourite (J12), from
 * the app's start against the taxi service stand-in, which plays the drivers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderJobsTest {
    /**
     * Replaced in activatedProfile before every test, so no test sees another's screens.
     */
    private AppRun run;

    @After
    public void stop() {
        // After each test the servers stop and the singletons are cleared, so the next setup
        // starts from nothing.
        AppRun.stopStandIns();
        fresh();
    }

    /** The app's singletons as a new process has them (the session, the profile, the open database). */
    private static void fresh() {
        // Nulling the private "instance" fields by reflection makes the next get build new
        // objects; this depends on those field names.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /**
     * Fresh stand-ins and a fresh install whose account was registered and activated, stored as
     * Signup and Activation store it.
     */
    @Before
    public void activatedProfile() throws Exception {
        AppRun.startStandIns();
        fresh();
        // Robolectric keeps the animation clock's last reading across tests while the clock starts
        // again, so the map's scroll animation would start in the future.
        ((ThreadLocal<?>) ReflectionHelpers.getStaticField(AnimationUtils.class, "sAnimationState")).remove();
        // The graphics library looks up its buffer classes once, on first use; done here on the
        // main thread, not on an image loader's thread that a test's end may interrupt.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Every data source gets an empty MediaInfo, so the shadow media player has something to
        // play instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        run = new AppRun();
        // Order matters: addUser returns the activation code, and activeUser exchanges it for the
        // authentication code.
        String code = call("addUser", "{firstname:'Ana',lastname:'Reis',mobile:11912345678,countrycode:'55'}").getString("activationcode");
        String auth = call("activeUser", "{activationcode:'" + code + "'}").getString("authenticationcode");
        Profile p = new Profile();
        p.setName("Ana");
        p.setLastName("Reis");
        p.setPhone("(11) 91234-5678");
        p.setCountry("BR");
        p.setActivated(1);
        // insertProfile returns the new row's id, which the codes are then written to.
        int id = DatabaseUtil.insertProfile(run.app, p);
        DatabaseUtil.updateFields(run.app, "profiles", Arrays.asList(new BasicNameValuePair("actcode", code), new BasicNameValuePair("authcode", auth)), id);
    }

    @Test
    public void cashOrderFromTheMapReachesTheDriver() throws Exception {
        callTaxi(map());
        PreOrderActivity pre = run.waitFor(PreOrderActivity.class);
        ((EditText) pre.findViewById(R.id.order_number)).setText("");
        // An empty number must bring up the invalid-cab dialog, which yes dismisses before valid
        // values are typed.
        pre.findViewById(R.id.btn_confirm_call_taxi).performClick();
        assertEquals(pre.getString(R.string.dialog_text_invalid_cab), message());
        yes();
        ((EditText) pre.findViewById(R.id.order_number)).setText("120");
        ((EditText) pre.findViewById(R.id.order_reference)).setText("Portão azul");
        pre.findViewById(R.id.btn_confirm_call_taxi).performClick();
        // The options are set on their own screen, and back returns to the same order.
        run.waitFor(OrderActivity.class).findViewById(R.id.btn_options).performClick();
        OrderOptionsActivity options = run.waitFor(OrderOptionsActivity.class);
        options.findViewById(R.id.car_all).performClick();
        options.findViewById(R.id.destiny_airport).performClick();
        options.findViewById(R.id.bring_bag).performClick();
        options.findViewById(R.id.btn_back).performClick();
        OrderActivity order = run.waitFor(OrderActivity.class);
        order.findViewById(R.id.pay_cash).performClick();
        order.findViewById(R.id.btn_confirm).performClick();
        AcceptRideActivity accept = run.waitFor(AcceptRideActivity.class);

        JsonObject request = ride().getAsJsonObject("request");
        // Compared as JSON text, so both the codes' order and their quoting count.
        assertEquals("[\"001\",\"303\",\"401\",\"502\"]", request.get("features").toString());
        assertEquals(120, request.get("addressnumber").getAsInt());
        assertEquals("Avenida Paulista", request.get("street").getAsString());
        assertEquals(AppRun.LAT, request.get("lat").getAsDouble(), 1e-3);
        assertEquals("Portão azul", request.get("details").getAsString());
        // The stored order keeps the payment code, the number as typed and the ride id the service
        // assigned.
        Cursor c = DatabaseHelper.getInstance(run.app).query("SELECT payment, number, ride_id FROM myorder");
        assertTrue(c.moveToFirst());
        assertEquals(Arrays.asList("001", "120", ride().get("id").getAsString()), Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
        c.close();

        // A driver takes the ride; the screen is polled until his name and car appear.
        TaxiService.control("accept");
        assertTrue(run.until(() -> text(accept, R.id.driver_name).equals("Marcos Alves")));
        assertEquals("Nissan Sentra", text(accept, R.id.car_name) + " " + text(accept, R.id.car_model));
    }

    @Test
    public void refusedDispatchShowsTheReason() throws Exception {
        // Every car is moved to status "2" before ordering; the dispatch then fails with
        // fail_reason_3.
        for (String car : state().getAsJsonObject("cars").keySet())
            TaxiService.control("move", "car", car, "status", "2");
        order(map());
        LoadActivity load = run.waitFor(LoadActivity.class);
        assertTrue(run.until(() -> load.getString(R.string.fail_reason_3).equals(message())));
        assertEquals(load.getString(R.string.random_phrase2_title), text(load, R.id.txtTitleRanPhr));
        yes();
        run.waitFor(MainActivity.class);
        // A refused order leaves no row in myorder.
        assertEquals(0, DatabaseHelper.getInstance(run.app).query("SELECT id FROM myorder").getCount());
    }

    @Test
    public void driverIsAcceptedAfterAskingForAnother() throws Exception {
        order(map());
        AcceptRideActivity accept = run.waitFor(AcceptRideActivity.class);
        TaxiService.control("accept");
        assertTrue(run.until(() -> text(accept, R.id.driver_name).equals("Marcos Alves")));
        // Asking for another driver must clear the car from the service's ride before a second
        // accept.
        accept.findViewById(R.id.btn_cancel_c_all).performClick();
        assertTrue(run.until(() -> !ride().has("car")));
        TaxiService.control("accept");
        assertTrue(run.until(() -> text(accept, R.id.driver_name).equals("Ana Lima")));
        accept.findViewById(R.id.btn_confirm_call_taxi).performClick();
        Intent follow = run.waitFor(FollowOrderActivity.class).getIntent();
        // FollowOrderActivity receives the ride id and the reference typed as the observation.
        assertEquals(ride().get("id").getAsString(), follow.getStringExtra("rideId"));
        assertEquals("Portão azul", follow.getStringExtra("observation"));
    }

    @Test
    public void failedRequestForAnotherTaxiOffersTheDriverAgain() throws Exception {
        order(map());
        AcceptRideActivity accept = run.waitFor(AcceptRideActivity.class);
        TaxiService.control("accept");
        assertTrue(run.until(() -> text(accept, R.id.driver_name).equals("Marcos Alves")));
        // The next otherTaxi call fails with code 13, so asking for another shows the
        // communication alert, and after yes the same driver is offered again.
        TaxiService.control("fail", "method", "otherTaxi", "code", "13");
        accept.findViewById(R.id.btn_cancel_c_all).performClick();
        assertTrue(run.until(() -> accept.getString(R.string.alert_communication_off).equals(message())));
        yes();
        assertTrue(run.until(() -> text(accept, R.id.driver_name).equals("Marcos Alves")));
    }

    @Test
    public void cancelledRideClosesTheWait() throws Exception {
        MainActivity main = map();
        order(main);
        AcceptRideActivity accept = run.waitFor(AcceptRideActivity.class);
        TaxiService.control("accept");
        assertTrue(run.until(() -> !text(accept, R.id.driver_name).isEmpty()));
        accept.findViewById(R.id.btn_cancel_call).performClick();
        yes();
        run.waitFor(MainActivity.class);
        assertTrue(ride().get("canceled").getAsBoolean());
        // havePendingRides returns 2 both after the user cancels and after the service cancels, so
        // both paths leave the table in the same state.
        assertEquals(2, DatabaseUtil.havePendingRides(run.app));

        order(main);
        run.waitFor(AcceptRideActivity.class);
        // This time the ride is cancelled by the service while the app waits for a driver.
        TaxiService.control("cancel");
        assertTrue(run.until(() -> main.getString(R.string.ride_canceled).equals(message())));
        yes();
        run.waitFor(MainActivity.class);
        assertEquals(2, DatabaseUtil.havePendingRides(run.app));
    }

    @Test
    public void favouriteIsOrderedAgainWithItsOwnAddress() throws Exception {
        favourite("Praça da Sé", 10, -23.5505, -46.6340);
        favourite("Rua da Consolação", 2800, -23.5550, -46.6610);
        map().findViewById(R.id.btn_bottom_star).performClick();
        FavoriteActivity favourites = run.waitFor(FavoriteActivity.class);
        ListView list = favourites.findViewById(R.id.favorite_list);
        // The later insert, Rua da Consolação, is listed first.
        assertEquals("Rua da Consolação", ((Order) list.getItemAtPosition(0)).getAddress().getString("street"));
        // add_target is tapped before each item. The first tap, on item 1, asks for confirmation,
        // and after yes Praça da Sé is gone from both the list and the table. The second tap, on
        // item 0, opens OrderActivity.
        favourites.findViewById(R.id.add_target).performClick();
        list.performItemClick(null, 1, 0);
        yes();
        assertEquals(1, list.getCount());
        assertEquals(1, DatabaseUtil.getMyOrders(run.app, new BasicNameValuePair("favorite", "1"), "myorder", new String[] {"id"}).getCount());
        favourites.findViewById(R.id.add_target).performClick();
        list.performItemClick(null, 0, 0);
        run.waitFor(OrderActivity.class).findViewById(R.id.btn_confirm).performClick();
        run.waitFor(AcceptRideActivity.class);
        JsonObject request = ride().getAsJsonObject("request");
        // The request uses the favourite's own street, number and latitude, not the map's
        // position.
        assertEquals(Arrays.asList("Rua da Consolação", 2800, -23.5550),
                Arrays.asList(request.get("street").getAsString(), request.get("addressnumber").getAsInt(), request.get("lat").getAsDouble()));
    }

    @Test
    public void orderHandsLoadActivityThePaymentOfEachKind() {
        // Built alone with the coordinates PreOrderActivity passes, so each confirm can be checked
        // without a server.
        Intent fromPreOrder = new Intent(run.app, OrderActivity.class).putExtra("latitude", AppRun.LAT).putExtra("longitude", AppRun.LNG);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, fromPreOrder).setup().get();
        // Cash is the default: method "001" and no card.
        assertEquals(Arrays.asList("001", null), confirm(order));
        // Each choose opens CardChoiceActivity for a result; the list tapped and the item's
        // position decide the code returned.
        choose(order, R.id.pay_card, R.id.credit_cards_list, 1);
        assertEquals(Arrays.asList("102", null), confirm(order));
        choose(order, R.id.pay_card, R.id.debit_cards_list, 2);
        assertEquals(Arrays.asList("204", null), confirm(order));
        choose(order, R.id.pay_voucher, R.id.cards_list, 0);
        assertEquals(Arrays.asList("104", null), confirm(order));
        order.findViewById(R.id.pay_app).performClick();
        // The app-card screen answers with RESULT_CARD; its card_id is forwarded as the "card"
        // extra, unlike the other kinds.
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivityForResult().intent, CardChoiceAppActivity.RESULT_CARD,
                new Intent().putExtra("card", "701").putExtra("card_id", "k3Card"));
        assertEquals(Arrays.asList("701", "k3Card"), confirm(order));
        // Going back to cash drops the earlier card, so "card" is null again.
        order.findViewById(R.id.pay_cash).performClick();
        assertEquals(Arrays.asList("001", null), confirm(order));
    }

    /** A destination checked and then unchecked again is not ordered. */
    @Test
    public void uncheckedDestinyIsNotOrdered() {
        Intent fromPreOrder = new Intent(run.app, OrderActivity.class).putExtra("latitude", AppRun.LAT).putExtra("longitude", AppRun.LNG);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, fromPreOrder).setup().get();
        order.findViewById(R.id.btn_options).performClick();
        Intent ask = shadowOf(order).getNextStartedActivityForResult().intent;
        Activity options = Robolectric.buildActivity(OrderOptionsActivity.class, ask).setup().get();
        options.findViewById(R.id.destiny_trip).performClick();
        // Two clicks check and then uncheck the same destination.
        options.findViewById(R.id.destiny_trip).performClick();
        options.findViewById(R.id.btn_back).performClick();
        shadowOf(order).receiveResult(ask, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        order.findViewById(R.id.btn_confirm).performClick();
        // The destiny extra is an empty string, not absent.
        assertEquals("", shadowOf(order).getNextStartedActivity().getStringExtra("destiny"));
    }

    /** The map once the device's position is geocoded into the address bar. */
    private MainActivity map() {
        run.launch();
        return run.waitFor(MainActivity.class);
    }

    /** Taps "call taxi" once the address bar shows a valid place (taps while locating are ignored) and confirms. */
    private void callTaxi(MainActivity main) {
        // Remembered so a new dialog can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(run.until(() -> {
            // until re-runs this block on each poll, so the button is tapped again until a new
            // dialog appears; taps are made only once the place is valid and the bar shows its
            // street.
            if (Global.get().place.isValid() && text(main, R.id.label_address).equals(Global.get().place.getStreet()))
                main.findViewById(R.id.btn_call_taxi).performClick();
            return ShadowDialog.getLatestDialog() != before;
        }));
        yes();
    }

    /** An order from the map with the address's own number, a reference and cash. */
    private void order(MainActivity main) {
        callTaxi(main);
        PreOrderActivity pre = run.waitFor(PreOrderActivity.class);
        ((EditText) pre.findViewById(R.id.order_reference)).setText("Portão azul");
        pre.findViewById(R.id.btn_confirm_call_taxi).performClick();
        run.waitFor(OrderActivity.class).findViewById(R.id.btn_confirm).performClick();
    }

    /** A favourite as LoadActivity stores an order, of a ride that was concluded. */
    private void favourite(String street, int number, double lat, double lng) throws Exception {
        Place p = new Place();
        p.setStreet(street);
        p.setNumber(number);
        p.setCity("São Paulo");
        p.setLat(lat);
        p.setLng(lng);
        ContentValues v = new ContentValues();
        // Stored as the URL-encoded JSON text of the place.
        v.put("address", URLEncoder.encode(p.toJson().toString(), "UTF-8"));
        // The other text columns get empty strings rather than staying unset.
        for (String empty : new String[] {"complement", "observation", "cartype", "destiny", "bring", "driver", "car", "card_id"})
            v.put(empty, "");
        v.put("number", number);
        v.put("payment", "001");
        v.put("favorite", 1);
        v.put("completed", 0);
        v.put("street", street);
        v.put("latitude", lat);
        v.put("longitude", lng);
        DatabaseUtil.insertValue(run.app, v, "myorder");
    }

    private void choose(OrderActivity order, int button, int list, int item) {
        order.findViewById(button).performClick();
        // The same intent builds CardChoiceActivity and is handed back to receiveResult, so the
        // request it was started with matches.
        Intent ask = shadowOf(order).getNextStartedActivityForResult().intent;
        Activity choice = Robolectric.buildActivity(CardChoiceActivity.class, ask).setup().get();
        ((ListView) choice.findViewById(list)).performItemClick(null, item, 0);
        shadowOf(order).receiveResult(ask, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }

    private List<String> confirm(OrderActivity order) {
        order.findViewById(R.id.btn_confirm).performClick();
        // getNextStartedActivity removes the intent it returns, so each confirm reads only its own
        // start.
        Intent load = shadowOf(order).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        assertEquals(AppRun.LAT, load.getDoubleExtra("latitude", 0), 0);
        assertTrue(load.getBooleanExtra("cancall", false));
        return Arrays.asList(load.getStringExtra("method"), load.getStringExtra("card"));
    }

    private JSONObject call(String method, String json) throws Exception {
        // A one-element array lets the callback hand the response out to this method.
        String[] answer = new String[1];
        new ServiceConsumer(run.app, method, new JSONObject(json), new ServiceConsumer.OnServiceResponse() {
            public void onResponse(String response) {
                answer[0] = response;
            }

            public void onError(Exception e) {
                // Any service error fails the test at once, instead of leaving until to time out.
                throw new AssertionError(e);
            }
        }).consume(false);
        // The response arrives asynchronously, so this waits for it before parsing.
        assertTrue(run.until(() -> answer[0] != null));
        return new JSONObject(answer[0]);
    }

    private static JsonObject state() {
        return JsonParser.parseString(TaxiService.control("state")).getAsJsonObject();
    }

    /** The stand-in's latest ride. */
    private static JsonObject ride() {
        // Gson's JsonObject keeps keys in the order they were parsed, so the last key is the last
        // ride the service listed.
        JsonObject rides = state().getAsJsonObject("rides");
        String last = null;
        for (String id : rides.keySet())
            last = id;
        return rides.getAsJsonObject(last);
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // A missing view reads as "", so polls can compare without a null check.
        return view == null ? "" : view.getText().toString();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is not showing, or when it has no message view.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void yes() {
        // Taps the positive button of the most recent dialog; it must exist, or this throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
    }
}
