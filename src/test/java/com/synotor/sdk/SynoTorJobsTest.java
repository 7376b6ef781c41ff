/*
 * Drives the SDK through whole app lifecycles under Robolectric, one test per job, with SdkRun
 * holding the application, the service, the screen and the hidden web view. Each test starts the
 * SDK for its own account id, opens a screen and waits for state 10 before it plays the script's
 * side. It does this through run.bridge, which hands a JSON request to NativeBridge, and
 * run.awaitJs, which waits for the callback the SDK loads back into the web view, with %@ marking
 * where the SDK's answer goes. Every test ends with run.stop so the next one can start a fresh
 * SDK.
 */
package com.synotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.bridge.JSInterface;
import com.synotor.sdk.inner.fsm.SynoTorService;
import com.synotor.sdk.inner.so.SOAlert;
import com.synotor.sdk.inner.views.spotlight.arrow.ArrowSpotlightView;
import com.synotor.sdk.inner.views.spotlight.aura.AuraSpotlightView;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;
import com.synotor.sdk.inner.views.tooltip.Tooltip;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.SynoTorSettingsServer;

/**
 * The SDK's jobs S1-S5 and S9, each as an app runs it, the script's part played through NativeBridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SynoTorJobsTest {
    /**
     * Names the screen's button by its id alone, in a single path step with indexOfChild -1. The
     * activity name must match the screen's class, or the lookup reports the view as off screen.
     */
    private static final String PATH = "{\"activity\":\"com.synotor.sdk.SdkRun.Screen\",\"indexOfListInPath\":-1,"
            + "\"path\":[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]}";
    private final SdkRun run = new SdkRun();

    @BeforeClass
    public static void startSettingsServer() throws Exception {
        SdkRun.server = new SynoTorSettingsServer();
    }

    @AfterClass
    public static void stopSettingsServer() {
        SdkRun.server.stop();
    }

    /**
     * Moves the main looper's clock forward, so delayed main-thread work runs at once without real
     * waiting.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void s1_startRefusesASecondStartFollowsTheAppAndStops() throws Exception {
        run.start("s1", true);
        SynoTor sdk = SynoTor.getInstance();
        // A second start while one is running is ignored, even with another account: the instance
        // stays the same and no service is started.
        SynoTor.startSynoTor(run.app, new SynoTorConfig("other"));
        assertSame(sdk, SynoTor.getInstance());
        assertNull(shadowOf(run.app).getNextStartedService());
        run.open();
        run.awaitState(10);
        run.screen.pause();
        // The move to state 11 after a pause comes from delayed main-loop work, so the clock is
        // advanced before the wait.
        idle(600);
        run.awaitState(11);
        run.screen.resume();
        run.awaitState(10);
        run.screen.pause().stop().destroy();
        idle(600);
        run.awaitState(2);
        // Kept so the test can compare by identity: a later open and close must leave this very
        // state object in place.
        Object deInit = ReflectionHelpers.getField(run.machine(), "state");
        run.open(); // the app comes back and goes away again: the SDK stays in the same DeInit
        run.screen.pause().stop().destroy();
        idle(600);
        Thread.sleep(200);
        boolean[] settled = new boolean[1];
        // A task queued to the machine's background work after the close; once it has run, the
        // test relies on the earlier background steps having finished, so the identity check below
        // is not made too early.
        run.machine().runInBackground(() -> settled[0] = true);
        run.await(() -> settled[0]);
        assertSame(deInit, ReflectionHelpers.getField(run.machine(), "state"));
        Object machine = run.machine();
        run.stop();
        // Stopping stops SynoTorService, and in time unregisters the machine from the SDK's bus,
        // which is why that part is awaited.
        assertEquals(SynoTorService.class.getName(), shadowOf(run.app).getNextStoppedService().getComponent().getClassName());
        run.await(() -> !sdk.getBus().isRegistered(machine));
        // Saved to show that a restart does not install a second crash handler.
        Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
        SynoTor.startSynoTor(run.app, new SynoTorConfig("s1", "", SynoTorServerType.PROD, SynoTorSettingsServer.URL));
        assertNotSame(sdk, SynoTor.getInstance()); // a stopped SDK starts again
        assertSame(crashes, Thread.getDefaultUncaughtExceptionHandler()); // and stores each crash once
        // After a restart the test creates the service itself, as the system would, before the
        // machine can reach state 10.
        run.createService();
        run.awaitState(10);
        run.stop();
    }

    @Test
    public void s2_disabledOrFailingSettingsEndInDeInit() throws Exception {
        run.start("s2-off", false);
        // With IsEnabled false the machine ends in state 2 and the web view never loads the page.
        run.awaitState(2);
        assertNull(shadowOf(run.webView()).getLastLoadDataWithBaseURL());
        run.stop();
        // A null here means the server has no settings for the account; that also ends in state 2
        // with no page loaded.
        run.start("s2-unknown", null);
        run.awaitState(2);
        assertNull(shadowOf(run.webView()).getLastLoadDataWithBaseURL());
        run.stop();
    }

    @Test
    public void s3_deviceInfoStorageAndViewLookupAreAnswered() throws Exception {
        run.start("s3", true);
        run.open();
        run.awaitState(10);
        // Action 3001 answers with device info; the SDK puts its JSON answer where %@ stands in
        // the success callback.
        run.bridge("{\"actionId\":3001,\"success\":\"d(%@)\",\"data\":{}}");
        run.await(() -> String.valueOf(shadowOf(run.webView()).getLastLoadedUrl()).startsWith("javascript: d({\"deviceSystemName\":\"Android\""));
        // commit writes at once, so the value is stored before action 3000 looks up the key in the
        // preference files and returns it as a string.
        run.app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("rides", 3).commit();
        run.bridge("{\"actionId\":3000,\"success\":\"s(%@)\",\"data\":{\"varName\":\"rides\"}}");
        run.awaitJs("s({\"rides\":\"3\"})");
        // Action 3003 answers 0 when the view at the path is on screen and 1 when it is not.
        String lookup = "{\"actionId\":3003,\"success\":\"v(%@)\",\"data\":{\"IdentifySettings\":{\"ElementDescription\":" + PATH + "}}}";
        run.bridge(lookup);
        run.awaitJs("v(0)");
        View root = (View) run.screen.get().findViewById(SdkRun.BUTTON).getParent();
        // Only the parent is moved, so the answer of 1 shows that the check uses the button's
        // place on screen, not just its place in its parent.
        root.setTranslationY(2000); // the button stays inside its parent, which is now drawn below the screen
        run.bridge(lookup);
        run.awaitJs("v(1)");
        ActivityController<SdkRun.Screen> first = run.screen;
        run.open(); // the screen opens itself again and finishes: the new one is the current screen
        first.pause().stop().destroy();
        run.bridge(lookup);
        run.awaitJs("v(0)");
        // A GONE button counts as off screen; the extra callback field in the request does not
        // change the answer.
        run.screen.get().findViewById(SdkRun.BUTTON).setVisibility(View.GONE);
        run.bridge("{\"actionId\":3003,\"success\":\"v(%@)\",\"data\":{\"callback\":\"c()\",\"IdentifySettings\":{\"ElementDescription\":" + PATH + "}}}");
        run.awaitJs("v(1)");
        run.stop();
    }

    /** The script's request for an applet of this type on the view at the path. */
    private static String spotlight(int type, String path) {
        // Builds a deployableType 23 request, where type picks the applet (1 arrow, 2 aura, 0
        // tooltip in these tests). The close callback gets whether the tap hit the target.
        return "{\"actionId\":1000,\"success\":\"ok()\",\"fail\":\"no()\",\"close\":\"closed(%@)\",\"data\":{\"deployableType\":23,"
                + "\"deployableData\":{\"title\":\"Order\",\"description\":\"Tap to order\",\"type\":" + type
                + ",\"styling\":{\"titleColor\":\"#FFFFFF\",\"descriptionColor\":\"#EEEEEE\",\"backColor\":\"#000000\",\"backOpacity\":60}},"
                + "\"IdentifySettings\":{\"ElementDescription\":" + path + "}}}";
    }

    /** The script asks for an applet (the request) on the screen's button; it is shown and tapped. */
    private SpotlightBase showAndTap(String request, Class<? extends SpotlightBase> kind, boolean onTarget) {
        // The applet is added as the decor view's last child, and only after ok() is sent, so the
        // test waits for it.
        ViewGroup decor = (ViewGroup) run.screen.get().getWindow().getDecorView();
        run.bridge(request);
        run.awaitJs("ok()");
        run.await(() -> kind.isInstance(decor.getChildAt(decor.getChildCount() - 1)));
        SpotlightBase applet = (SpotlightBase) decor.getChildAt(decor.getChildCount() - 1);
        // Runs the applet's delayed main-loop work before the tap.
        idle(1000);
        assertSame(run.screen.get().findViewById(SdkRun.BUTTON), applet.getTargetView().getTargetView());
        View button = run.screen.get().findViewById(SdkRun.BUTTON);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float x = at[0] + button.getWidth() / 2f;
        // An on-target tap lands on the button's centre; an off-target one lands 5 px above the
        // decor's bottom edge, at the same x.
        float y = onTarget ? at[1] + button.getHeight() / 2f : decor.getHeight() - 5;
        applet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        applet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The close callback receives whether the tap was on the target, as closed(true) or
        // closed(false).
        assertEquals("javascript: closed(" + onTarget + ")", shadowOf(run.webView()).getLastLoadedUrl());
        idle(1000);
        // A second advance of the clock is needed before the applet is gone from the decor.
        assertEquals(-1, decor.indexOfChild(applet));
        // A shown applet holds the bridge until the script sends 1002; without this release the
        // next show would be refused.
        run.bridge("{\"actionId\":1002,\"success\":\"released()\",\"data\":{}}");
        run.awaitJs("released()");
        return applet;
    }

    @Test
    public void s4_spotlightsAndTooltipOnAViewCloseByATap() throws Exception {
        run.start("s4", true);
        SdkRun.Screen screen = run.open();
        run.awaitState(10);
        showAndTap(spotlight(1, PATH), ArrowSpotlightView.class, true);
        // The on-target tap on the arrow also reaches the button, so clicks becomes 1. The aura's
        // off-target tap adds nothing, and the tooltip's on-target tap brings clicks to 2.
        assertEquals(1, screen.clicks);
        showAndTap(spotlight(2, PATH), AuraSpotlightView.class, false);
        showAndTap(spotlight(0, PATH), Tooltip.class, true);
        assertEquals(2, screen.clicks);
        run.stop();
    }

    /** A show that is refused leaves the bridge free; one that is shown holds it until the script releases it (1002). */
    @Test
    public void s4_aRefusedShowLeavesTheBridgeFree() throws Exception {
        run.start("s4", true);
        run.open();
        run.awaitState(10);
        // Swapping the button's id for 1 gives a path the screen cannot resolve, so the show fails
        // with no() and the bridge is not held.
        run.bridge(spotlight(1, PATH.replace(":" + SdkRun.BUTTON + ",", ":1,"))); // a view the screen lacks
        run.awaitJs("no()");
        run.bridge(spotlight(2, PATH));
        run.awaitJs("ok()");
        // While the aura holds the bridge, a snackbar (viewType 10) is refused. After the 1002
        // release an unknown viewType 99 is still refused, and then the snackbar shows.
        run.bridge(so(10, "snack"));
        run.awaitJs("no()");
        run.bridge("{\"actionId\":1002,\"success\":\"released()\",\"data\":{}}");
        run.awaitJs("released()");
        run.bridge(so(99, "unknown"));
        run.awaitJs("no()");
        run.bridge(so(10, "snack"));
        run.awaitJs("ok()");
        run.stop();
    }

    /**
     * Returns the first direct child of the given type, or null; only one level is searched.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> kind) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (kind.isInstance(parent.getChildAt(i))) return kind.cast(parent.getChildAt(i));
        }
        return null;
    }

    /** The screen's button at this size, this far from the top. */
    private void placeButton(int width, int height, int top) {
        // The params must be LinearLayout ones to match the button's parent, and the idle lets the
        // new layout run before an applet measures the button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = top;
        run.screen.get().findViewById(SdkRun.BUTTON).setLayoutParams(params);
        idle(100);
    }

    /**
     * A colour the SDK cannot read is refused; an arrow beside a narrow button keeps its text centred
     * with a side arrow; an aura over a full-width button low on the screen centres its text above it,
     * at the full opacity sent.
     */
    @Test
    public void s4_spotlightsFindTheirRoomAndReadTheirStyling() throws Exception {
        run.start("s4-room", true);
        run.open();
        run.awaitState(10);
        // A colour string the SDK cannot parse makes the whole show fail with no().
        run.bridge(spotlight(2, PATH).replace("#FFFFFF", "white-ish"));
        run.awaitJs("no()");

        // With a 40 px wide button 200 px down, the arrow's text block is centred on the decor's
        // width to within 1 px, not on the narrow button.
        placeButton(40, 100, 200);
        LinearLayout text = child(showAndTap(spotlight(1, PATH), ArrowSpotlightView.class, true), LinearLayout.class);
        View decor = run.screen.get().getWindow().getDecorView();
        assertEquals(decor.getWidth() / 2f, text.getLeft() + text.getWidth() / 2f, 1);

        placeButton(ViewGroup.LayoutParams.MATCH_PARENT, 100, 240);
        // A backOpacity of 100 gives the background the full alpha of 255.
        SpotlightBase aura = showAndTap(spotlight(2, PATH).replace("\"backOpacity\":60", "\"backOpacity\":100"), AuraSpotlightView.class, false);
        assertEquals(255, Color.alpha(aura.getConfig().getBackgroundColor()));
        text = child(aura, LinearLayout.class);
        assertEquals(decor.getWidth() / 2f, text.getLeft() + text.getWidth() / 2f, 1);
        // With a full-width button at 240 px, the text sits above it, so its bottom is at most
        // 240.
        assertTrue(text.getBottom() <= 240);
        run.stop();
    }

    private String so(int viewType, String id) {
        // Builds a shout-out request of deployableType 1, where viewType picks the form used here
        // (20 dialog, 30 full screen, 10 snackbar); the close callback carries the id.
        return "{\"actionId\":1000,\"success\":\"ok()\",\"fail\":\"no()\",\"close\":\"soClosed('" + id + "')\",\"data\":{\"deployableType\":1,"
                + "\"id\":\"" + id + "\",\"viewType\":" + viewType + ",\"html\":\"<p>" + id + "</p>\"}}";
    }

    @Test
    public void s5_shoutOutsShowTheirHtmlAndClose() throws Exception {
        run.start("s5", true);
        run.open();
        run.awaitState(10);
        for (String id : new String[]{"dialog", "full"}) {
            run.bridge(so(id.equals("full") ? 30 : 20, id));
            run.awaitJs("ok()");
            // Dialog and full-screen shout-outs open SOAlert through an intent from the screen;
            // the test builds that activity itself from the intent.
            Intent intent = shadowOf(run.screen.get()).getNextStartedActivity();
            ActivityController<SOAlert> alert = Robolectric.buildActivity(SOAlert.class, intent).setup();
            ViewGroup bg = alert.get().findViewById(R.id.bg);
            // The page is the last child of the alert's bg view.
            WebView page = (WebView) bg.getChildAt(bg.getChildCount() - 1);
            assertEquals("<p>" + id + "</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
            if (id.equals("dialog")) {
                // The dialog closes on a tap on bg; the full-screen one closes only when the
                // script sends 1002 with its id. Either way the script then gets soClosed with
                // that id.
                alert.get().findViewById(R.id.bg).performClick(); // the user taps outside the page
            } else {
                run.bridge("{\"actionId\":1002,\"success\":\"libClosed()\",\"data\":{\"id\":\"full\"}}");
                run.awaitJs("libClosed()");
            }
            run.await(() -> alert.get().isFinishing());
            alert.pause().stop().destroy();
            assertEquals("javascript: soClosed('" + id + "')", shadowOf(run.webView()).getLastLoadedUrl());
        }
        SOAlert.start(run.screen.get(), null, "none()"); // a caller without data: the alert ends at once
        ActivityController<SOAlert> empty = Robolectric.buildActivity(SOAlert.class, shadowOf(run.screen.get()).getNextStartedActivity()).create();
        assertTrue(empty.get().isFinishing());
        empty.destroy();
        run.bridge(so(10, "snack"));
        run.awaitJs("ok()");
        // The snackbar is added to the content view as a second child, after the screen's own
        // layout.
        ViewGroup content = run.screen.get().findViewById(android.R.id.content);
        run.await(() -> content.getChildCount() == 2);
        WebView snack = content.getChildAt(1).findViewById(R.id.snackWebView);
        assertEquals("<p>snack</p>", shadowOf(snack).getLastLoadDataWithBaseURL().data);
        ((JSInterface) shadowOf(snack).getJavascriptInterface("NativeBridge")).email("help@example.com");
        idle(1000);
        assertEquals(1, content.getChildCount());
        Intent mail = shadowOf(run.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Kept to show that destroying the screen later sends the script no further callback.
        String last = shadowOf(run.webView()).getLastLoadedUrl();
        run.screen.pause().stop().destroy(); // the snackbar closed by the library is not reported again as closed by the user
        idle(100);
        assertEquals(last, shadowOf(run.webView()).getLastLoadedUrl());
        run.stop();
    }

    @Test
    public void s9_debugLogsOnlyWhenAsked() throws Exception {
        // Logs go out under the SynoTorSDK tag only while debug logs are on. The flag is static,
        // so it is set back to false at the end.
        SynoTor.shouldDisplayDebugLogs(false);
        run.start("s9", true);
        SynoTor.startSynoTor(run.app, "again");
        assertTrue(ShadowLog.getLogsForTag("SynoTorSDK").isEmpty());
        SynoTor.shouldDisplayDebugLogs(true);
        SynoTor.startSynoTor(run.app, "again");
        // With logs on, a repeated start writes this as its first log line.
        assertEquals("Current session of SynoTor is already running.", ShadowLog.getLogsForTag("SynoTorSDK").get(0).msg);
        run.awaitState(10);
        run.stop();
        assertFalse(ShadowLog.getLogsForTag("SynoTorSDK").isEmpty());
        SynoTor.shouldDisplayDebugLogs(false);
    }
}
