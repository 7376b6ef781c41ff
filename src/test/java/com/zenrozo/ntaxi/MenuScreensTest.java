/*
 * Drives the side-menu screens under Robolectric, from the launcher onward: sign-up with
 * activation, the profile's e-mail and number change, invites by e-mail, SMS and Twitter, and help
 * and info. Before each test, start() clears the Global and DatabaseHelper singletons, starts the
 * servers and opens MainActivity; the servers are stopped once after the class. What the app sent,
 * such as users, activation codes and invite e-mails, is checked in the taxi service's state, read
 * through TaxiService.control("state"). type() enters text keystroke by keystroke so input masks
 * run, and answer() waits for a dialog by its exact message before pressing its positive button.
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.ui.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TaxiService;

/** The screens of the side menu, from the app's start: sign-up and activation, profile, invite, help and info (J10, J11, J16, J17). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreensTest {
    /**
     * Rebuilt by start() for every test.
     */
    AppRun run;

    @Before
    public void start() throws Exception {
        // Nulling the static instances makes the next get() build new ones, so no profile or
        // preloaded list carries over from the last test.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        AppRun.startStandIns();
        run = new AppRun();
        run.launch();
        run.waitFor(MainActivity.class);
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    <T extends Activity> T menu(int position, Class<T> screen) {
        // Opens the menu from the top bar, then clicks the row by position with no row view.
        run.top().findViewById(R.id.btn_top_menu).performClick();
        ((ListView) run.top().findViewById(R.id.list_menu)).performItemClick(null, position, position);
        return run.waitFor(screen);
    }

    static void type(Activity a, int id, String text) {
        // Appends one character at a time, so text watchers see every keystroke, as a user's
        // typing would trigger them. This is how the phone comes out as "912 345 678" or "(11)
        // 9876-5432".
        for (char c : text.toCharArray())
            ((EditText) a.findViewById(id)).append(String.valueOf(c));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String state() {
        return TaxiService.control("state");
    }

    /** Waits for the dialog that shows the message and taps its OK/yes button. */
    void answer(int message) {
        String text = run.app.getString(message);
        // The message must match exactly. The expected text is used as the assertion message when
        // the wait fails.
        assertTrue(text, run.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.message) != null
                    && text.equals(((TextView) d.findViewById(R.id.message)).getText().toString());
        }));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
    }

    void fill(SignupActivity s, String name, String lastName, String phone, boolean terms) {
        // The fields are cleared first, because type() appends and a second fill would otherwise
        // add to the old text.
        for (int id : new int[] {R.id.profile_name, R.id.profile_last_name, R.id.profile_phone})
            ((EditText) s.findViewById(id)).setText("");
        type(s, R.id.profile_name, name);
        type(s, R.id.profile_last_name, lastName);
        type(s, R.id.profile_phone, phone);
        // A click flips the checkbox, so it is clicked only when its state differs from the one
        // wanted.
        if (terms != ((android.widget.CheckBox) s.findViewById(R.id.profile_accept_terms)).isChecked())
            s.findViewById(R.id.profile_accept_terms).performClick();
        s.findViewById(R.id.btn_sign_up_profile).performClick();
    }

    void activate(ActivationActivity a) {
        // The greedy leading .* makes the match take the last activation code in the state, that
        // is, the one from the latest send or resend.
        type(a, R.id.profile_activation_code, state().replaceAll("(?s).*\"activationcode\":\"(\\d+)\".*", "$1"));
        a.findViewById(R.id.btn_active_profile).performClick();
        // After the thanks dialog the app goes back to the map.
        answer(R.string.dialog_text_tranks);
        run.waitFor(MainActivity.class);
    }

    @Test
    public void signUpAndActivateByCode() {
        SignupActivity s = menu(1, SignupActivity.class);
        // Before any choice, the country is the default one.
        assertEquals("Brasil", text(s, R.id.profile_country));
        s.findViewById(R.id.btn_terms_conditions).performClick();
        run.waitFor(TermsActivity.class).findViewById(R.id.btn_back).performClick();
        run.waitFor(SignupActivity.class).findViewById(R.id.wrapper_choose_country).performClick();
        ((ListView) run.waitFor(CountryChoiceActivity.class).findViewById(R.id.country_list)).performItemClick(null, 2, 2);
        assertEquals("Portugal", text(run.waitFor(SignupActivity.class), R.id.profile_country));
        fill(s, "Maria", "Souza", "912345678", true);
        // Portugal's mask groups nine digits in threes.
        assertEquals("912 345 678", text(s, R.id.profile_phone));
        answer(R.string.dialog_text_sms);
        ActivationActivity a = run.waitFor(ActivationActivity.class);
        a.findViewById(R.id.btn_resend_code).performClick();
        // A resent code must also be accepted, so activate() reads the latest code from the state.
        answer(R.string.activation_resend);
        activate(a);
        // The authcode stored locally, the one in Global and the one on the service must all be
        // the same.
        Cursor c = DatabaseHelper.getInstance(run.app).query("SELECT authcode FROM profiles WHERE actived = 1");
        assertTrue(c.moveToFirst());
        assertEquals(Global.get().authCode, c.getString(0));
        assertTrue(state().contains("\"authenticationcode\":\"" + c.getString(0) + "\""));
        assertEquals(3, Global.get().preloadMessage.size()); // Portugal's
        // Once a profile is active, menu row 1 opens ProfileActivity instead of SignupActivity.
        menu(1, ProfileActivity.class).findViewById(R.id.add_target).performClick();
        answer(R.string.dialog_text_change_number);
        // Changing the number goes back to sign-up with the country and phone already filled in.
        SignupActivity again = run.waitFor(SignupActivity.class);
        assertEquals("Portugal", text(again, R.id.profile_country));
        assertEquals("912 345 678", text(again, R.id.profile_phone));
    }

    @Test
    public void signupValidationsThenTheMaskDigitsAsMobile() {
        SignupActivity s = menu(1, SignupActivity.class);
        // The terms are not accepted, the second name is refused, and the phone has only nine
        // digits. Each case shows dialog_text_invalid, and the service records no user.
        fill(s, "Maria", "Souza", "1198765432", false);
        answer(R.string.dialog_text_invalid);
        fill(s, "Ana", "Souza", "1198765432", true);
        answer(R.string.dialog_text_invalid);
        fill(s, "Maria", "Souza", "119876543", true);
        answer(R.string.dialog_text_invalid);
        assertTrue(state().contains("\"users\":[]"));
        fill(s, "Maria", "Souza", "1198765432", true);
        // Ten Brazilian digits are masked as a landline, "(11) 9876-5432".
        assertEquals("(11) 9876-5432", text(s, R.id.profile_phone));
        answer(R.string.dialog_text_sms);
        run.waitFor(ActivationActivity.class);
        assertTrue(state().contains("\"countrycode\":\"55\",\"activationcode\""));
        // mobile is sent as a JSON number made of the digits only.
        assertTrue(state().contains("\"mobile\":1198765432,"));
        // The service answers messageInformation with HTTP 500; activation must still complete.
        TaxiService.control("fail", "method", "messageInformation", "http", "500");
        activate(run.waitFor(ActivationActivity.class));
    }

    @Test
    public void signupWithoutTheDefaultCountryAsksForOne() {
        // With code 55 gone there is no default country, so the first try is refused until a
        // country is chosen.
        Global.get().preloadCountry.removeIf(c -> c.getCode().equals("55"));
        SignupActivity s = menu(1, SignupActivity.class);
        fill(s, "Maria", "Souza", "912345678", true);
        answer(R.string.dialog_text_invalid);
        s.findViewById(R.id.wrapper_choose_country).performClick();
        ((ListView) run.waitFor(CountryChoiceActivity.class).findViewById(R.id.country_list)).performItemClick(null, 1, 1);
        assertEquals("Portugal", text(run.waitFor(SignupActivity.class), R.id.profile_country));
        fill(s, "Maria", "Souza", "912345678", true);
        answer(R.string.dialog_text_sms);
        run.waitFor(ActivationActivity.class);
    }

    @Test
    public void addAnEmailOnceAndChangeTheNumber() {
        // Eleven digits are masked as a mobile number, "(11) 98765-4321".
        fill(menu(1, SignupActivity.class), "Maria", "Souza", "11987654321", true);
        answer(R.string.dialog_text_sms);
        activate(run.waitFor(ActivationActivity.class));
        ProfileActivity p = menu(1, ProfileActivity.class);
        assertEquals("(11) 98765-4321", text(p, R.id.profile_phone));
        assertTrue(run.until(() -> ((ImageView) p.findViewById(R.id.ic_flag_country)).getDrawable() != null));
        type(p, R.id.profile_email, "maria@example.com");
        p.findViewById(R.id.btn_save_email).performClick();
        // A successful save hides the save button.
        assertTrue(run.until(() -> p.findViewById(R.id.btn_save_email).getVisibility() == View.GONE));
        assertTrue(state().contains("\"email\":\"maria@example.com\""));
        menu(0, MainActivity.class);
        ProfileActivity again = menu(1, ProfileActivity.class);
        assertEquals("maria@example.com", text(again, R.id.profile_email));
        // Once an e-mail is saved, the field opens disabled and cannot be edited again.
        assertFalse(again.findViewById(R.id.profile_email).isEnabled());
        again.findViewById(R.id.add_target).performClick();
        answer(R.string.dialog_text_change_number);
        SignupActivity s = run.waitFor(SignupActivity.class);
        assertEquals("Maria", text(s, R.id.profile_name));
        assertEquals("(11) 98765-4321", text(s, R.id.profile_phone));
        // Changing the number clears the profile held in Global.
        assertNull(Global.get().profile);
    }

    @Test
    public void inviteByEmailSmsAndTwitter() {
        InviteActivity i = menu(4, InviteActivity.class);
        i.findViewById(R.id.share_on_email).performClick();
        SendEmailActivity e = run.waitFor(SendEmailActivity.class);
        type(e, R.id.contact_name, "Ana");
        type(e, R.id.contact_email, "ana@example.com");
        e.findViewById(R.id.btn_add_email).performClick();
        // A contacts provider that answers any query with one row carrying a display name and an
        // e-mail address.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1"});
                c.addRow(new Object[] {"João", "joao@example.com"});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        e.findViewById(R.id.btn_get_address_book).performClick();
        // run.external collects the intents the app sends outside itself; the first one is the
        // contact picker.
        assertTrue(run.until(() -> run.external.size() == 1));
        assertEquals(Intent.ACTION_PICK, run.external.get(0).getAction());
        // The picker's result is delivered by hand, and the screen reads the e-mail through the
        // provider registered above.
        shadowOf(e).callOnActivityResult(SendEmailActivity.CONTACT_PICKER_RESULT, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        e.findViewById(R.id.btn_send).performClick();
        answer(R.string.success_sended_emails);
        run.waitFor(InviteActivity.class);
        // Both the typed contact and the picked contact reach the service as invites with message
        // type 2.
        assertTrue(run.until(() -> state().contains("{\"friendmail\":{\"name\":\"Ana\",\"email\":\"ana@example.com\"},\"messagetype\":2}")
                && state().contains("{\"friendmail\":{\"name\":\"João\",\"email\":\"joao@example.com\"},\"messagetype\":2}")));

        i.findViewById(R.id.share_on_sms).performClick();
        SendSMSActivity m = run.waitFor(SendSMSActivity.class);
        for (String n : new String[] {"11911112222", "11933334444"}) {
            type(m, R.id.contact_name, "Ana");
            type(m, R.id.contact_phone, n);
            m.findViewById(R.id.btn_add_email).performClick();
        }
        shadowOf(run.app).checkActivities(true); // no app on the device takes sms:
        m.findViewById(R.id.btn_send).performClick();
        // The failed SMS launch shows error_sms and leaves the screen open.
        assertFalse(m.isFinishing());
        assertEquals(run.app.getString(R.string.error_sms),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        shadowOf(run.app).checkActivities(false);
        m.findViewById(R.id.btn_send).performClick();
        run.waitFor(InviteActivity.class).findViewById(R.id.share_on_twitter).performClick();
        // Three intents go out, in order: the contact picker, the SMS launch and the Twitter
        // share.
        assertTrue(run.until(() -> run.external.size() == 3));
        // Both numbers are joined with commas into one sms: URI.
        assertEquals(Uri.parse("sms:11911112222,11933334444"), run.external.get(1).getData());
        assertEquals(run.app.getString(R.string.twitter_text), run.external.get(1).getCharSequenceExtra("sms_body").toString());
        assertEquals("twitter.com", run.external.get(2).getData().getHost());
    }

    @Test
    public void helpFromTheMenuAndInfoOffline() {
        HelpActivity h = menu(6, HelpActivity.class);
        assertEquals("http://www.cab-company.example/", shadowOf((WebView) h.findViewById(R.id.help_webview)).getLastLoadedUrl());
        // With no active network, InfoActivity shows alert_internet_out and loads no URL.
        shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InfoActivity i = menu(5, InfoActivity.class);
        answer(R.string.alert_internet_out);
        assertNull(shadowOf((WebView) i.findViewById(R.id.info_webview)).getLastLoadedUrl());
    }
}
