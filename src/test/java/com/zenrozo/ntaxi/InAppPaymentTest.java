/*
 * Drives the app under Robolectric against a Parse server and a Stripe-like server on port 8098,
 * checking that cards are added, coupons are redeemed and listed, and rides are paid in the app or
 * by voucher with a coupon. servers() runs once per class: it starts the servers, empties the
 * Parse classes and seeds two Empresa rows and three FormaPagamento rows. Before each test,
 * fresh() clears the Global and DatabaseHelper singletons and the Parse session, then builds a new
 * AppRun. Most tests store an activated profile in the local database, launch to the map and
 * navigate, then read the outcome back over REST with the master key through parse() and http().
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.zenrozo.ntaxi.models.parse.Pagamento;
import com.zenrozo.ntaxi.ui.AcceptRideActivity;
import com.zenrozo.ntaxi.ui.CardAdd;
import com.zenrozo.ntaxi.ui.CardChoiceActivity;
import com.zenrozo.ntaxi.ui.CardChoiceAppActivity;
import com.zenrozo.ntaxi.ui.CardList;
import com.zenrozo.ntaxi.ui.Coupon;
import com.zenrozo.ntaxi.ui.MainActivity;
import com.zenrozo.ntaxi.ui.OrderActivity;
import com.zenrozo.ntaxi.ui.PreOrderActivity;
import com.zenrozo.ntaxi.util.ParseUtil;
import com.zenrozo.ntaxi.util.Util;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StripeApi;

/**
 * In-app cards, coupons and paying a ride with them (J14, J15, J4 paid in the app), from the start
 * with an activated profile, against the Parse server and the Stripe stand-in; and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPaymentTest {
    /**
     * Bumped before every generated phone so that each test's number, and so its Parse username,
     * differs within a run; the last four digits come from System.nanoTime() modulo 10000.
     */
    private static int phones;
    /**
     * Rebuilt by fresh() for every test, so no test sees another's activities or waits.
     */
    private AppRun run;

    /**
     * Parse must be up before the purges; rideWithACoupon relies on this seed, since it expects
     * exactly three payment forms and cupom() looks up the SP02 company.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AppRun.startStandIns();
        StripeApi.start(8098);
        AppRun.startParse();
        // Each "purge/<class>" call deletes every object of that class, so counts and lookups
        // start from empty on every run.
        for (String c : new String[] {"_User", "_Session", "Cartao", "Cupom", "Pagamento", "Empresa", "FormaPagamento"})
            parse("DELETE", "purge/" + c, null);
        for (String code : new String[] {"SP01", "SP02"})
            parse("POST", "classes/Empresa", "{\"codigoAppTaxipro\":\"" + code + "\"}");
        for (String name : new String[] {"DINHEIRO", "CRED_CARRO", "CRED_APP"})
            parse("POST", "classes/FormaPagamento", "{\"nome\":\"" + name + "\"}");
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
        StripeApi.stop();
    }

    /**
     * Global and DatabaseHelper keep their instances in static fields, so nulling them makes the
     * next get() build new ones. The old database is closed first so that its connection is not
     * left open when the reference is dropped.
     */
    @Before
    public void fresh() {
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        DatabaseHelper db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (db != null)
            db.database.close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Clears the cached Parse user, so the ParseUser.getCurrentUser() and Global.parseUser
        // waits below reflect only this test's profile.
        ParseUser.logOut();
        run = new AppRun();
    }

    @Test
    public void cardAddedWithStripeIsListed() throws Exception {
        String phone = profile("000000");
        // Menu row 8 is the one that opens CardList.
        menu(launch(), 8);
        CardList list = run.waitFor(CardList.class);
        // A card is added only after CardList has a current Parse user to attach it to.
        assertTrue(run.until(() -> ParseUser.getCurrentUser() != null));
        shadowOf(list).clickMenuItem(R.id.action_add_card);
        CardAdd add = run.waitFor(CardAdd.class);
        type(add, R.id.card_number, "4242424242424242");
        type(add, R.id.card_name, "MARIA SOUZA");
        type(add, R.id.card_valid_MM, "12");
        type(add, R.id.card_valid_YY, "30");
        type(add, R.id.card_cvv, "123");
        // The app refuses this first CPF with the cpf_error toast; only the CPF is retyped before
        // the second, accepted try.
        type(add, R.id.card_cpf, "52998224726");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(add.getString(R.string.cpf_error), toast());
        type(add, R.id.card_cpf, "52998224725");
        add.findViewById(R.id.btn_add).performClick();
        // On success the app returns to the same CardList instance, which then shows the card by
        // its last four digits.
        assertTrue(run.until(() -> run.top() == list && texts(list).contains("Cartão final 4242")));
        // The user is found by username, which is the phone; its cartoes array holds pointers to
        // the saved Cartao rows.
        JsonObject user = parse("GET", "users?where=" + where("{\"username\":\"" + phone + "\"}"), null).getAsJsonArray("results").get(0).getAsJsonObject();
        JsonObject card = parse("GET", "classes/Cartao/" + user.getAsJsonArray("cartoes").get(0).getAsJsonObject().get("objectId").getAsString(), null);
        assertEquals("4242", card.get("ultimos4").getAsString());
        assertEquals("Visa", card.get("bandeira").getAsString());
        // The card's token must come from the Stripe-like server, and the user's customer there
        // must hold the same card as its first source.
        JsonObject customer = JsonParser.parseString(http("GET", "http://127.0.0.1:8098/v1/customers/" + user.get("customer_id").getAsString(), null)).getAsJsonObject();
        assertTrue(card.get("token").getAsString().startsWith("tok_"));
        assertEquals("4242", customer.getAsJsonObject("sources").getAsJsonArray("data").get(0).getAsJsonObject().get("last4").getAsString());
    }

    @Test
    public void redeemedCouponIsListedAndAnUnknownCodeRefused() throws Exception {
        profile("000001");
        // Menu row 9 opens the Coupon screen.
        menu(launch(), 9);
        Coupon screen = run.waitFor(Coupon.class);
        // Redeeming waits until the screen has its Parse user and its progress dialog is gone.
        assertTrue(run.until(() -> Global.get().parseUser != null && !ShadowDialog.getLatestDialog().isShowing()));
        // This coupon has no usuario, so any user may redeem it. Hour 30 on day 0 rolls over to
        // 06:00 tomorrow, so it is still valid.
        parse("POST", "classes/Cupom", cupom("BEMVINDO", null, false, 0, 30, "\"valorAbsoluto\":10"));
        redeem(screen, "BEMVINDO");
        assertTrue(run.until(() -> texts(screen).contains("Código: BEMVINDO")));
        // An absolute value of 10 is shown with two decimals.
        assertTrue(texts(screen).contains("R$ 10.00 de desconto"));
        // A code with no Cupom row is refused with the coupon_error toast.
        redeem(screen, "NAOEXISTE");
        assertTrue(run.until(() -> screen.getString(R.string.coupon_error).equals(toast())));
    }

    /** J15, J14: when the number's sign-up is refused (its e-mail is held by another account), Coupon and CardList say so and close. */
    @Test
    public void refusedSignUpIsReportedByCouponsAndCards() throws Exception {
        // The 94 prefix keeps this number apart from the ones generated by the other tests.
        String phone = String.format("(11) 94%03d-%04d", ++phones, (int) (System.nanoTime() % 10000));
        // The "x" prefix keeps the username from colliding, so only the e-mail clashes with the
        // profile's.
        parse("POST", "users", "{\"username\":\"x" + phone + "\",\"password\":\"x\",\"email\":\"" + phones + "maria@example.com\"}");
        // The profile is placed straight in Global, not in the database, and is marked activated
        // so both screens try to sign up.
        Global.get().profile = new Profile();
        Global.get().profile.setName("Maria");
        Global.get().profile.setPhone(phone);
        Global.get().profile.setEmail(phones + "maria@example.com");
        Global.get().profile.setActivated(1);
        Coupon coupons = Robolectric.setupActivity(Coupon.class);
        assertTrue(run.until(coupons::isFinishing));
        assertTrue(run.until(() -> coupons.getString(R.string.coupon_error).equals(toast())));
        CardList cards = Robolectric.setupActivity(CardList.class);
        assertTrue(run.until(cards::isFinishing));
        assertTrue(run.until(() -> cards.getString(R.string.card_error).equals(toast())));
    }

    @Test
    public void rideWithTheInAppCardAndACouponLeavesItsPagamento() throws Exception {
        // The pay step chooses in-app payment and taps the only card the chooser lists; the list
        // is awaited because it fills only after the user's cards are fetched.
        JsonObject pagamento = rideWithACoupon(order -> {
            order.findViewById(R.id.pay_app).performClick();
            CardChoiceAppActivity choice = run.waitFor(CardChoiceAppActivity.class);
            ListView cards = choice.findViewById(R.id.credit_cards_list);
            assertTrue(run.until(() -> cards.getAdapter() != null && cards.getCount() == 1));
            cards.performItemClick(null, 0, 0);
        });
        // The include in rideWithACoupon expands these pointers, so nome and ultimos4 can be read
        // directly.
        assertEquals("CRED_APP", pagamento.getAsJsonObject("formaPagamento").get("nome").getAsString());
        assertEquals("4444", pagamento.getAsJsonObject("cartao").get("ultimos4").getAsString());
    }

    /** J4: a card of the user's that cannot be fetched is left out of the list, and the card tapped is the one chosen. */
    @Test
    public void cardChosenInTheAppIsTheOneTapped() throws Exception {
        String phone = String.format("(11) 95%03d-%04d", ++phones, (int) (System.nanoTime() % 10000));
        // The card is created and then deleted, which leaves a pointer in the user's cartoes that
        // can no longer be fetched.
        String lost = parse("POST", "classes/Cartao", "{\"token\":\"tok_0\",\"ultimos4\":\"1111\",\"bandeira\":\"Visa\"}").get("objectId").getAsString();
        parse("DELETE", "classes/Cartao/" + lost, null);
        String card = parse("POST", "classes/Cartao", "{\"token\":\"tok_1\",\"ultimos4\":\"4444\",\"bandeira\":\"MasterCard\"}").get("objectId").getAsString();
        // The pointers are stored in order: the lost card first, then the live one. The single row
        // listed must therefore be the second pointer.
        parse("POST", "users", "{\"username\":\"" + phone + "\",\"password\":\"" + phone + "\",\"cartoes\":[" + pointer("Cartao", lost) + "," + pointer("Cartao", card) + "]}");
        Global.get().profile = new Profile();
        // Only the phone is set, because the chooser looks up the Parse user by it.
        Global.get().profile.setPhone(phone);
        CardChoiceAppActivity choice = Robolectric.setupActivity(CardChoiceAppActivity.class);
        ListView cards = choice.findViewById(R.id.credit_cards_list);
        assertTrue(run.until(() -> cards.getAdapter() != null));
        assertEquals(1, cards.getCount());
        cards.performItemClick(null, 0, 0);
        // The chooser returns the chosen card's objectId in the "card_id" extra of its result.
        assertEquals(card, shadowOf(choice).getResultIntent().getStringExtra("card_id"));
    }

    /** A voucher has no payment form: the Pagamento keeps the coupon without one. */
    @Test
    public void rideByVoucherWithACouponLeavesItsPagamentoWithoutAForm() throws Exception {
        JsonObject pagamento = rideWithACoupon(order -> {
            // The voucher path opens CardChoiceActivity, where the first row of cards_list is
            // tapped.
            order.findViewById(R.id.pay_voucher).performClick();
            ((ListView) run.waitFor(CardChoiceActivity.class).findViewById(R.id.cards_list)).performItemClick(null, 0, 0);
        });
        assertFalse(pagamento.has("formaPagamento"));
        assertFalse(pagamento.has("cartao"));
    }

    /** J4: a payment the server refuses (one only the master key may write) is saved three times before the ride is given up; so is the next one. */
    @Test
    public void refusedPaymentIsTriedThreeTimesEachTime() throws Exception {
        for (int payment = 1; payment <= 2; payment++) {
            // The row is created with an empty ACL, and createWithoutData points at it by id, so
            // saveRide writes to an object that only the master key may change.
            Pagamento pagamento = ParseObject.createWithoutData(Pagamento.class, parse("POST", "classes/Pagamento", "{\"ACL\":{}}").get("objectId").getAsString());
            // Each round gives a different pointer, so the two payments are told apart.
            pagamento.setCartao(ParseObject.createWithoutData("Cartao", "semcartao" + payment));
            ParseUtil.getInstance().saveRide(pagamento);
            // A copy of the loop variable that is effectively final, so the lambda can read it.
            int given = payment;
            // The counts add up over the whole test. After round 1 there is 1 cancel and 2
            // retries, and after round 2 there are 2 and 4; three saves per payment mean two
            // retries each.
            assertTrue(run.until(() -> logs("cancel pagamento") == given));
            assertEquals(2 * payment, logs("try again"));
        }
    }

    /** How many of ParseUtil's log lines hold the text. */
    private static long logs(String text) {
        // Counts the log lines of every level under ParseUtil.TAG whose message contains the text.
        return ShadowLog.getLogsForTag(ParseUtil.TAG).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * A user with an in-app card and a coupon orders from the map, paying as given; returns the
     * ride's Pagamento once the coupon is used, after checking its company, coupon and passenger.
     */
    private JsonObject rideWithACoupon(java.util.function.Consumer<OrderActivity> pay) throws Exception {
        // The phone is built first because the same number is used as the Parse username and
        // password, for the SOAP registration, and for the local profile.
        String phone = String.format("(11) 98%03d-%04d", ++phones, (int) (System.nanoTime() % 10000));
        String card = parse("POST", "classes/Cartao", "{\"token\":\"tok_1\",\"ultimos4\":\"4444\",\"bandeira\":\"MasterCard\"}").get("objectId").getAsString();
        String user = parse("POST", "users", "{\"username\":\"" + phone + "\",\"password\":\"" + phone + "\",\"cartoes\":[" + pointer("Cartao", card) + "]}").get("objectId").getAsString();
        // This coupon belongs to the user and takes 20%. Hour 30 on day 0 makes it end at 06:00
        // tomorrow.
        String cupom = parse("POST", "classes/Cupom", cupom("CORRIDA", user, false, 0, 30, "\"valorPorcentagem\":20")).get("objectId").getAsString();
        // Registers the phone with the taxi service on port 8095 with its digits only; for
        // example, "(11) 98001-1234" is sent as 11980011234.
        String reply = http("POST", "http://127.0.0.1:8095/ws/services/NTaxi", "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
                + "<addUser><arg0>{\"firstname\":\"Maria\",\"lastname\":\"Souza\",\"countrycode\":\"55\",\"mobile\":" + phone.replaceAll("\\D", "")
                + "}</arg0></addUser></v:Body></v:Envelope>");
        // The activation code is the first run of digits after "activationcode" and any non-word
        // characters in the reply.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("activationcode\\W+(\\d+)").matcher(reply);
        assertTrue(code.find());
        // The local profile carries the code the service issued, so the app's profile matches the
        // registered user.
        profile(phone, code.group(1));
        MainActivity main = (MainActivity) launch();
        // Ordering waits until the payment forms have loaded and the map has stopped locating;
        // three is the number of forms seeded by servers().
        assertTrue(run.until(() -> Global.get().formaPagamentosList != null && !(Boolean) ReflectionHelpers.getField(main, "isLocating")));
        assertEquals(3, Global.get().formaPagamentosList.size());
        main.findViewById(R.id.btn_call_taxi).performClick();
        // Accepts the dialog that the call button opens, which leads to PreOrderActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Activity preOrder = run.waitFor(PreOrderActivity.class);
        type(preOrder, R.id.order_number, "100");
        preOrder.findViewById(R.id.btn_confirm_call_taxi).performClick();
        OrderActivity order = run.waitFor(OrderActivity.class);
        Spinner cupons = order.findViewById(R.id.coupon);
        // The coupon spinner fills asynchronously; paying before it has a selection would order
        // without the coupon.
        assertTrue(run.until(() -> cupons.getSelectedItem() != null));
        pay.accept(order);
        // Waits for OrderActivity again, because the pay step may have been on a chooser that
        // returns to it.
        run.waitFor(OrderActivity.class).findViewById(R.id.btn_confirm).performClick();
        run.waitFor(AcceptRideActivity.class);
        // The Pagamento is matched by the ride id that the app stored in Global.
        String where = where("{\"idCorridaUp\":\"" + Global.get().rideId + "\"}");
        // The coupon is marked utilizado as part of the ride; the Pagamento query below runs only
        // after that.
        assertTrue(run.until(() -> query("classes/Cupom/" + cupom).get("utilizado").getAsBoolean()));
        // The include expands these pointers so their fields can be read; cupom and passageiro
        // remain pointers and are compared by objectId.
        JsonObject pagamento = parse("GET", "classes/Pagamento?include=formaPagamento,empresa,cartao&where=" + where, null).getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("SP02", pagamento.getAsJsonObject("empresa").get("codigoAppTaxipro").getAsString());
        assertEquals(cupom, pagamento.getAsJsonObject("cupom").get("objectId").getAsString());
        assertEquals(user, pagamento.getAsJsonObject("passageiro").get("objectId").getAsString());
        return pagamento;
    }

    /** Coupon's query: the user's own coupons, unused, ending at the start of today (HOJE) or later. */
    @Test
    public void couponListHoldsTheUsersUnusedCouponsNotExpired() throws Exception {
        String phone = String.format("(11) 96%03d-%04d", ++phones, (int) (System.nanoTime() % 10000));
        Global.get().profile = new Profile();
        Global.get().profile.setPhone(phone);
        Global.get().profile.setActivated(1);
        String user = parse("POST", "users", "{\"username\":\"" + phone + "\",\"password\":\"" + phone + "\"}").get("objectId").getAsString();
        String other = parse("POST", "users", "{\"username\":\"x" + phone + "\",\"password\":\"x\"}").get("objectId").getAsString();
        parse("POST", "classes/Cupom", cupom("HOJE", user, false, 0, 0, "\"valorPorcentagem\":15"));
        parse("POST", "classes/Cupom", cupom("ONTEM", user, false, -1, 23, "\"valorAbsoluto\":5"));
        parse("POST", "classes/Cupom", cupom("USADO", user, true, 9, 0, "\"valorAbsoluto\":5"));
        parse("POST", "classes/Cupom", cupom("OUTRO", other, false, 9, 0, "\"valorAbsoluto\":5"));
        Coupon screen = Robolectric.setupActivity(Coupon.class);
        // The list is read only once the Parse user is set and the loading dialog has closed.
        assertTrue(run.until(() -> Global.get().parseUser != null && !ShadowDialog.getLatestDialog().isShowing()));
        // Moves the clock one second so that queued work can fill the list before its text is
        // read.
        run.advance(java.time.Duration.ofSeconds(1));
        String shown = texts(screen);
        assertTrue(shown, shown.contains("Código: HOJE") && shown.contains("15% de desconto"));
        assertFalse(shown, shown.contains("ONTEM") || shown.contains("USADO") || shown.contains("OUTRO"));
    }

    @Test
    public void paymentCodesMapToTheirPaymentForms() {
        List<FormaPagamento> forms = Arrays.asList(new FormaPagamento("DINHEIRO"), new FormaPagamento("CRED_CARRO"), new FormaPagamento("CRED_APP"));
        // Code "001" maps to DINHEIRO; the five card codes below map to CRED_CARRO and "701" to
        // CRED_APP.
        assertEquals("DINHEIRO", Util.getFormaPagamento("001", forms).getNome());
        for (String code : new String[] {"101", "102", "201", "202", "204"})
            assertEquals(code, "CRED_CARRO", Util.getFormaPagamento(code, forms).getNome());
        assertEquals("CRED_APP", Util.getFormaPagamento("701", forms).getNome());
        // With CRED_APP missing from the list, the lookup returns null rather than another form.
        assertNull(Util.getFormaPagamento("701", forms.subList(0, 2)));
        // Forms not saved yet (no id) are each equal only to themselves.
        assertFalse(forms.get(0).equals(forms.get(2)));
        assertTrue(forms.get(0).equals(forms.get(0)));
    }

    private void redeem(Coupon screen, String code) {
        // The same button is clicked before and after the code is typed.
        View button = screen.findViewById(R.id.btn_addCoupon);
        button.performClick();
        type(screen, R.id.coupon_text, code);
        button.performClick();
    }

    /** A coupon ending days after today at the hour (local time), free or held by the user. */
    private static String cupom(String code, String user, boolean used, int days, int hour, String value) throws Exception {
        // The end is today at the given hour plus days, in local time, and a lenient Calendar
        // rolls the fields over. For example, days 0 and hour 30 give 06:00 tomorrow, and days −1
        // and hour 23 give 23:00 yesterday.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, hour);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_MONTH, days);
        // Every coupon belongs to the SP02 company, which is looked up on each call.
        String empresa = parse("GET", "classes/Empresa?where=" + where("{\"codigoAppTaxipro\":\"SP02\"}"), null).getAsJsonArray("results").get(0).getAsJsonObject().get("objectId").getAsString();
        // periodoFinal is sent as a Parse Date with the instant in UTC. usuario is left out when
        // user is null, and value is spliced in as raw JSON fields.
        return "{\"codigo\":\"" + code + "\",\"utilizado\":" + used + ",\"periodoFinal\":{\"__type\":\"Date\",\"iso\":\"" + end.toInstant() + "\"},"
                + (user == null ? "" : "\"usuario\":" + pointer("_User", user) + ",") + "\"empresa\":" + pointer("Empresa", empresa) + "," + value + "}";
    }

    private static String pointer(String type, String id) {
        // A Parse pointer in REST form, which is how cartoes, usuario and empresa refer to rows.
        return "{\"__type\":\"Pointer\",\"className\":\"" + type + "\",\"objectId\":\"" + id + "\"}";
    }

    private static JsonObject query(String path) {
        // Turns checked exceptions into unchecked ones, so the call can sit inside a run.until
        // lambda.
        try {
            return parse("GET", path, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app from its launcher and waits for the map. */
    private Activity launch() {
        // Robolectric launches the app from its launcher, then waits for MainActivity to open.
        run.launch();
        return run.waitFor(MainActivity.class);
    }

    /** An activated profile, stored as SignupActivity and ActivationActivity store it; returns its phone. */
    private String profile(String activationCode) {
        // The 97 prefix sets these numbers apart from the other generated phones.
        return profile(String.format("(11) 97%03d-%04d", ++phones, (int) (System.nanoTime() % 10000)), activationCode);
    }

    private String profile(String phone, String activationCode) {
        Profile p = new Profile();
        p.setName("Maria");
        p.setLastName("Souza");
        p.setPhone(phone);
        p.setCountry("BR");
        // insertProfile returns the row id, which updateFields then uses to mark the row activated
        // with its codes.
        int id = DatabaseUtil.insertProfile(run.app, p);
        // The column names and values are the ones this method expects from SignupActivity and
        // ActivationActivity; authcode is "auth" followed by the activation code.
        DatabaseUtil.updateFields(run.app, "profiles", Arrays.asList(new BasicNameValuePair("actived", "1"),
                new BasicNameValuePair("actcode", activationCode), new BasicNameValuePair("authcode", "auth" + activationCode)), id);
        return p.getPhone();
    }

    private void menu(Activity activity, int position) {
        ListView menu = activity.findViewById(R.id.list_menu);
        // A real row view built by the adapter is passed, and position serves as both the position
        // and the id of the click.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        // Returns null when no toast has been shown. Otherwise it reads the R.id.text view of the
        // toast's custom layout.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The texts shown in the screen. */
    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        // A breadth-first walk from the decor view. It keeps only TextViews that are shown,
        // meaning they and all their ancestors are visible, one per line, including buttons.
        List<View> views = new ArrayList<View>(Arrays.asList(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof TextView && v.isShown())
                out.append(((TextView) v).getText()).append('\n');
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                views.add(((ViewGroup) v).getChildAt(i));
        }
        return out.toString();
    }

    private static String where(String json) throws Exception {
        // Encodes the JSON for the where parameter of a Parse query.
        return java.net.URLEncoder.encode(json, "UTF-8");
    }

    /** A call to the Parse server's REST API with the master key. */
    static JsonObject parse(String method, String path, String body) throws Exception {
        return JsonParser.parseString(http(method, "http://127.0.0.1:1337/parse/" + path, body)).getAsJsonObject();
    }

    private static String http(String method, String url, String body) throws Exception {
        // Every request carries the Parse application id and master key, including the one to the
        // taxi service.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "ntaxi-app");
        c.setRequestProperty("X-Parse-Master-Key", "ntaxi-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status codes of 400 and above are read from the error stream, so an error body is
        // returned as text instead of being thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
