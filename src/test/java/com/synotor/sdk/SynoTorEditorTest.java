/*
 * Each test drives the SDK through SdkRun and plays the editor with a socket.io client that joins
 * the relay room named like the SDK's guid. Messages from the SDK pile up in received and are
 * taken one at a time, in order, by fromSdk, while toSdk emits to the relay. Checks read the SDK's
 * private state by reflection and its dialogs and views through Robolectric shadows. Each test
 * calls run.stop itself at its end; @After only closes the editor socket.
 */
package com.synotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorEditorActivity;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.Keys;
import com.synotor.sdk.inner.capture.state.OnUpdateToStateRecorderEvent;
import com.synotor.sdk.inner.capture.view.CaptureBarView;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.logs.LogJobService;
import com.synotor.sdk.inner.logs.LogPref;
import com.synotor.sdk.inner.logs.LogUploadHandler;
import com.synotor.sdk.inner.views.spotlight.arrow.ArrowSpotlightView;
import com.synotor.sdk.inner.views.spotlight.aura.AuraSpotlightView;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;
import com.synotor.sdk.inner.views.tooltip.Tooltip;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.SynoTorSettingsServer;
import timber.log.Timber;

/**
 * The SDK's editor side (S6-S8) as an app runs it: the QR app's editor link switches it to recording,
 * the test plays the editor through the relay stand-in (stubs/editor), and the screenshots and log
 * lines go to the settings stand-in; then the rules of the link and of the log batch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SynoTorEditorTest {
    /**
     * The only caller package the editor activity accepts; its id also appears in the store link
     * offered when no link is given.
     */
    private static final String QR = "com.synotor.qr";
    /**
     * An element description pointing at the button by SdkRun.BUTTON; one test swaps the activity
     * name to describe a screen that is not open.
     */
    private static final String PATH = "{\"activity\":\"com.synotor.sdk.SdkRun.Screen\",\"indexOfListInPath\":-1,"
            + "\"path\":[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]}";
    /**
     * JUnit makes a new instance per test, so run, received and editor never carry over between
     * tests.
     */
    private final SdkRun run = new SdkRun();
    /**
     * Filled on the socket.io event thread and drained on the test thread, hence a thread-safe
     * queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private Socket editor;

    @BeforeClass
    public static void startStandIns() throws Exception {
        SdkRun.server = new SynoTorSettingsServer();
        SdkRun.startRelay();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        SdkRun.server.stop();
        SdkRun.stopRelay();
    }

    @After
    public void leaveRoom() {
        // null when the test never joined a room.
        if (editor != null) editor.close();
    }

    private static String applet(int type) {
        // Splices the deployable fields into a message; in these tests type 0 previews as a
        // Tooltip, 1 as an ArrowSpotlightView and 2 as an AuraSpotlightView.
        return "\"deployableType\":23,\"deployableData\":{\"title\":\"Order\",\"description\":\"Tap to order\",\"type\":" + type
                + ",\"styling\":{\"titleColor\":\"#FFFFFF\",\"descriptionColor\":\"#EEEEEE\",\"backColor\":\"#000000\"}}";
    }

    private void idle(int ms) {
        // idleFor moves the looper clock forward, so delayed posts such as the waiting dialog's 2
        // s come due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The editor's part: a socket.io client in the room, keeping what the SDK sends. */
    private void joinAsEditor(String room) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each test its own connection instead of one shared with an earlier test.
        options.forceNew = true;
        editor = IO.socket("http://127.0.0.1:8099", options);
        CountDownLatch joined = new CountDownLatch(1);
        // Both handlers are set before connect so neither the join answer nor an early SDK message
        // is missed.
        editor.on("joined", args -> joined.countDown());
        editor.on("newMessage", args -> received.add((String) args[0]));
        editor.connect();
        editor.emit("join", room);
        // Waits up to 10 s for the relay to confirm the room.
        assertTrue(joined.await(10, TimeUnit.SECONDS));
    }

    private JSONObject fromSdk() throws JSONException {
        // An array holds the polled message because the lambda cannot assign a local; each call
        // consumes exactly one message.
        String[] message = new String[1];
        run.await(() -> (message[0] = received.poll()) != null);
        return new JSONObject(message[0]);
    }

    private void toSdk(String json) {
        editor.emit("send", json);
    }

    /** The SDK's editor activity opened with this link (null: none), started for result by this app. */
    private ActivityController<SynoTorEditorActivity> openLink(String link, String caller) {
        // A null link gives an ACTION_VIEW intent with no data.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        ActivityController<SynoTorEditorActivity> activity = Robolectric.buildActivity(SynoTorEditorActivity.class, intent);
        // Set before setup so the caller is in place when the activity's creation checks it.
        shadowOf(activity.get()).setCallingActivity(new ComponentName(caller, caller + ".Scan"));
        return activity.setup();
    }

    private Object state() {
        return ReflectionHelpers.getField(run.machine(), "state");
    }

    /** The player runs on a screen; the editor waits in the room; the QR app's link switches the SDK to recording. */
    private void record(String room) throws Exception {
        // The room name doubles as the guid, enabled on the settings server.
        run.start(room, true);
        run.open();
        run.awaitState(10);
        // The editor joins only after state 10 is reached, so the room is ready before the link
        // arrives.
        joinAsEditor(room);
        // Kept so the check below can tell that the SDK's bus no longer holds it.
        Object player = state();
        // The link names the relay and this room, so the SDK joins the editor waiting there.
        openLink("synotor-editor://open?url=ws://127.0.0.1:8099&groupId=" + room, QR);
        run.awaitState(20);
        assertFalse(SynoTor.getInstance().getBus().isRegistered(player)); // the player has been left
        // Compares the whole text, so key order matters as well.
        assertEquals("{\"type\":1,\"sdkVersion\":\"6\"}", fromSdk().toString());
    }

    private CaptureBarView.ViewHolder awaitBar() {
        // captureController and barView are private fields read by name; the bar exists only after
        // a type 2 message and is usable once its root view has a parent.
        Object controller = ReflectionHelpers.getField(state(), "captureController");
        run.await(() -> ReflectionHelpers.getField(controller, "barView") != null);
        CaptureBarView.ViewHolder bar = ReflectionHelpers.<CaptureBarView>getField(controller, "barView").getHolder();
        run.await(() -> bar.rootLayout.getParent() != null);
        return bar;
    }

    private static void touch(View view) {
        // Only ACTION_DOWN is sent, at (1,1), with no ACTION_UP, so a view's click listener never
        // fires.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The user picks the screen's button: the bar's handle arms, then starts the selection. */
    private <T extends SpotlightBase> T pickButton(CaptureBarView.ViewHolder bar, Class<T> preview) {
        touch(bar.reselectLayout);
        touch(bar.reselectLayout);
        View button = run.screen.get().findViewById(SdkRun.BUTTON);
        touch(button);
        return awaitApplet(preview, button);
    }

    private <T extends SpotlightBase> T awaitApplet(Class<T> kind, View target) {
        ViewGroup decor = (ViewGroup) run.screen.get().getWindow().getDecorView();
        // The preview is expected as the decor view's last child; the wait ends once that child
        // has the requested kind.
        run.await(() -> kind.isInstance(decor.getChildAt(decor.getChildCount() - 1)));
        T applet = kind.cast(decor.getChildAt(decor.getChildCount() - 1));
        // The preview's target must be the very view picked.
        assertSame(target, applet.getTargetView().getTargetView());
        return applet;
    }

    @Test
    public void s6_editorLinkSwitchesTheRunningSdkToRecording() throws Exception {
        record("s6");
        // The latest dialog after the link is the waiting one, recognised by its rotating loading
        // image.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertNotNull(waiting.findViewById(R.id.mIvLoadingRotate));
        // With the SDK running, the link is acted on at once and not stored for the next start,
        // unlike in the next test.
        assertNull(run.app.getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE)
                .getString(Keys.RECORDING.VAR_CAPTURE_DATA.getValue(), null));
        toSdk("{\"type\":20}"); // the editor answers: the waiting dialog goes once shown 2 s
        run.await(() -> {
            // Each round moves the clock 200 ms, so the 2 s minimum passes within a few rounds.
            idle(200);
            return !waiting.isShowing();
        });
        run.stop();
    }

    @Test
    public void s6_linkKeptForTheNextStartTimesOutWhenNoEditorAnswers() throws Exception {
        SynoTor before = SynoTor.getInstance(); // an earlier run's SDK, stopped: it no longer takes the link
        // Polls until that instance's bus drops its OnUpdateToStateRecorderEvent subscriber; in a
        // fresh process getInstance is null and nothing waits.
        if (before != null) run.await(() -> !before.getBus().hasSubscriberForEvent(OnUpdateToStateRecorderEvent.class));
        // An address where no editor answers, so the connection can only time out.
        String link = "synotor-editor://open?url=http://127.0.0.1:9&groupId=nobody";
        openLink(link, QR);
        // Without a running SDK the link is stored under VAR_CAPTURE_DATA for the next start.
        assertEquals(link, run.app.getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE)
                .getString(Keys.RECORDING.VAR_CAPTURE_DATA.getValue(), null));
        SdkRun.allowStart();
        // This start has no link of its own; reaching state 20 shows it picked up the stored one.
        SynoTor.startSynoTor(run.app, new SynoTorConfig("s6-next", "", SynoTorServerType.PROD, SynoTorSettingsServer.URL));
        run.open();
        run.createService();
        run.awaitState(20);
        // A non-null timeoutTimer shows the connection wait has begun.
        run.await(() -> ReflectionHelpers.getField(state(), "timeoutTimer") != null);
        String timeout = run.app.getString(R.string.recorder_dialog_error_establish_connection);
        run.await(() -> {
            // Each round moves the clock 500 ms until the latest dialog shows the connection error
            // text.
            idle(500);
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
            return message != null && timeout.equals(message.getText().toString());
        });
        // Clicking the dialog's button takes the SDK to state 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.mCta).performClick();
        run.awaitState(2);
        run.stop();
    }

    @Test
    public void s7_aPickedViewIsPreviewedSubmittedAndItsScreenshotUploaded() throws Exception {
        record("s7");
        // A type 2 message brings up the bar and carries the user id and token that the screenshot
        // upload sends back.
        toSdk("{\"type\":2,\"userId\":\"user-7\",\"userToken\":\"token-7\"," + applet(2) + "}");
        CaptureBarView.ViewHolder bar = awaitBar();
        pickButton(bar, AuraSpotlightView.class);
        // Approving sends two messages in order: the element and screenshot description, then a
        // type 6 naming the same imageId.
        bar.approveLayout.performClick();
        JSONObject identify = fromSdk().getJSONObject("IdentifySettings");
        assertEquals(SdkRun.BUTTON, identify.getJSONObject("ElementDescription").getJSONArray("path").getJSONObject(0).getInt("id"));
        String imageId = identify.getJSONObject("Screenshot").getString("imageId");
        assertEquals("{\"type\":6,\"imageId\":\"" + imageId + "\"}", fromSdk().toString());
        // The last upload is taken as this screenshot's; its form fields must match the ids from
        // the type 2 message.
        Map<String, String> form = SdkRun.server.uploads.get(SdkRun.server.uploads.size() - 1);
        assertEquals(imageId, form.get("imageId"));
        assertEquals("user-7", form.get("userId"));
        assertEquals("token-7", form.get("userToken"));
        ViewGroup content = run.screen.get().findViewById(android.R.id.content);
        // A second child in the content view is the success view; the type 20 message then removes
        // it.
        run.await(() -> content.getChildCount() == 2); // the success view
        toSdk("{\"type\":20}");
        run.await(() -> {
            idle(100);
            return content.getChildCount() == 1;
        });
        run.stop();
    }

    @Test
    public void s7_reselectCancelLivePreviewAndStopFollowTheUserAndTheEditor() throws Exception {
        record("s7-more");
        toSdk("{\"type\":2,\"userId\":\"u\",\"userToken\":\"t\"," + applet(0) + "}");
        CaptureBarView.ViewHolder bar = awaitBar();
        Tooltip first = pickButton(bar, Tooltip.class);
        bar.navigateLayout.performClick(); // reselect: the preview goes, the handle starts a new pick
        run.await(() -> {
            idle(100);
            // The first tooltip is detached once reselect has run on the looper.
            return first.getParent() == null;
        });
        pickButton(bar, Tooltip.class);
        // Cancel tells the editor with a type 4 and takes the bar off screen.
        bar.cancelLayout.performClick();
        assertEquals("{\"type\":4}", fromSdk().toString());
        run.await(() -> bar.rootLayout.getParent() == null);

        View button = run.screen.get().findViewById(SdkRun.BUTTON);
        // A type 3 message previews without a pick: the path finds the button on the open screen
        // and an arrow appears on it.
        toSdk("{\"type\":3," + applet(1) + ",\"IdentifySettings\":{\"ElementDescription\":" + PATH + "}}");
        awaitApplet(ArrowSpotlightView.class, button);
        // The same path for another activity has no view to show on, so the no-preview error
        // dialog appears.
        toSdk("{\"type\":3," + applet(1) + ",\"IdentifySettings\":{\"ElementDescription\":" + PATH.replace("SdkRun.Screen", "Other") + "}}");
        String noPreview = run.app.getString(R.string.recorder_dialog_error_no_preview);
        run.await(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
            return message != null && noPreview.equals(message.getText().toString());
        });

        // A type 2 without deployableData still shows a bar, and the editor's own type 4 removes
        // it.
        toSdk("{\"type\":2,\"userId\":\"u\",\"userToken\":\"t\",\"deployableType\":23}");
        CaptureBarView.ViewHolder again = awaitBar();
        toSdk("{\"type\":4}");
        run.await(() -> again.rootLayout.getParent() == null);
        run.stop();
    }

    /** The editor's stop during a pick gives the screen its taps back; after another screen comes up during a pick, approve waits for a pick. */
    @Test
    public void s7_aStopOrANewScreenDuringAPickLeavesTheAppAndTheBarWorking() throws Exception {
        record("s7-stop");
        toSdk("{\"type\":2,\"userId\":\"u\",\"userToken\":\"t\"," + applet(2) + "}");
        CaptureBarView.ViewHolder bar = awaitBar();
        touch(bar.reselectLayout);
        touch(bar.reselectLayout); // picking: the screen's views are listened to
        // Sent while the pick listens to the screen; the bar going away shows the stop was
        // handled.
        toSdk("{\"type\":4}");
        run.await(() -> bar.rootLayout.getParent() == null);
        View button = run.screen.get().findViewById(SdkRun.BUTTON);
        touch(button);
        // A full press and release; idling runs the click, and a count of one proves the app's
        // listener gets taps again.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
        assertEquals(1, run.screen.get().clicks);

        toSdk("{\"type\":2,\"userId\":\"u\",\"userToken\":\"t\"," + applet(2) + "}");
        CaptureBarView.ViewHolder again = awaitBar();
        touch(again.reselectLayout);
        touch(again.reselectLayout);
        // The clock moves 500 ms with the pick armed before the new screen opens.
        idle(500);
        run.open(); // another screen: the pick is cancelled and the bar comes back
        run.await(() -> again.rootLayout.getVisibility() == View.VISIBLE);
        // Approve with nothing picked leaves the bar attached.
        again.approveLayout.performClick();
        assertNotNull(again.rootLayout.getParent());
        run.stop();
    }

    @Test
    public void s8_logLinesAndCrashesAreUploadedInBulkOnceEnoughAreStored() throws Exception {
        // The app's handler is put aside and cleared, so the handler read after start is the one
        // the start left, which must not be null; it is restored at the end.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        run.start("s8", true);
        // The start schedules the log job under id 10, to be run by LogJobService.
        JobInfo job = run.app.getSystemService(JobScheduler.class).getPendingJob(10);
        assertEquals(LogJobService.class.getName(), job.getService().getClassName());
        run.awaitState(10);
        // Calls the handler directly for a thread named worker, so no thread actually dies; the
        // checks below find the crash logged with that name.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        LogPref pref = new LogPref(run.app);
        // Logs until at least ten lines are stored, each line naming the count so far.
        do {
            Timber.e("line %s", pref.getSize());
            Thread.sleep(2);
        } while (pref.getSize() < 10);
        // The job service is built and started by hand; true means the work goes on in the
        // background, ending in jobFinished without a reschedule.
        ServiceController<LogJobService> service = Robolectric.buildService(LogJobService.class).create();
        assertTrue(service.get().onStartJob(null));
        run.await(() -> shadowOf(service.get()).getIsJobFinished());
        assertFalse(shadowOf(service.get()).getIsRescheduleNeeded());
        // Copied so later appends from the server do not change the list under the checks.
        List<String> lines = new ArrayList<>(SdkRun.server.logLines);
        assertTrue(lines.size() >= 10);
        assertTrue(lines.stream().anyMatch(l -> l.contains("java.lang.IllegalStateException: boom") && l.contains("\"thread\":\"worker\"")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"message\":\"line ") && l.contains("\"guid\":\"s8\"")));
        // The uploaded crash line is gone from storage.
        assertTrue(pref.getLogs().values().stream().noneMatch(v -> String.valueOf(v).contains("boom")));
        run.stop();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @Test
    public void editorLinkCountsOnlyFromTheQrAppAndWithAnAddress() throws Exception {
        // Opened by the QR package with no link: an alert offers the QR app instead.
        ActivityController<SynoTorEditorActivity> noLink = openLink(null, QR);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please use SynoTor QR application to open this app in recording mode.", shadowOf(offer).getMessage().toString());
        // The positive button opens the store page for the QR package and finishes the activity.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("market://details?id=com.synotor.qr", shadowOf(noLink.get()).getNextStartedActivity().getDataString());
        assertTrue(noLink.get().isFinishing());

        run.start("link", true);
        run.open();
        run.awaitState(10);
        Object player = state();
        // A well-formed link from another package shows an alert, is not stored, and leaves the
        // player in place.
        openLink("synotor-editor://open?url=ws://127.0.0.1:8099&groupId=g", "com.example.other");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(run.app.getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE)
                .getString(Keys.RECORDING.VAR_CAPTURE_DATA.getValue(), null)); // not kept for the next start either
        idle(500);
        assertSame(player, state());
        openLink("synotor-editor://open?url=ws://not an address&groupId=g", QR); // not recording: a new start, then the player
        // Waits for a new state object with id 10, since the old player has the same id.
        run.await(() -> state() != player && ((AState) state()).getId() == 10);
        run.stop();
    }

    private static final class Outcome implements LogUploadHandler.UploadingUpdates {
        /**
         * volatile because the handler may report from another thread while await polls.
         */
        volatile String result;

        @Override public void onNotEnoughLogs() { result = "not enough"; }
        @Override public void onUploadingFailed() { result = "failed"; }
        @Override public void onFinishedSuccessfully() { result = "sent"; }
    }

    /** Runs an upload; the lines given are stored while its request is on the way. */
    private String upload(String... meanwhile) {
        Outcome outcome = new Outcome();
        // Constructing the handler starts the upload; the object is not kept.
        new LogUploadHandler(run.app, outcome);
        for (String line : meanwhile) new LogPref(run.app).addToPref(line);
        run.await(() -> outcome.result != null);
        return outcome.result;
    }

    @Test
    public void logBatchGoesFromTenStoredLinesWithTheDeviceFieldsAndSkipsMalformedOnes() throws Exception {
        SdkRun.allowStart();
        // Started without building a service, so run.stop is not used at the end.
        SynoTor.startSynoTor(run.app, new SynoTorConfig("logs", "", SynoTorServerType.PROD, SynoTorSettingsServer.URL));
        Timber.uprootAll(); // only the lines below are stored
        LogPref pref = new LogPref(run.app);
        pref.resetLogs();
        // Counts earlier lines so the slice below holds only this test's.
        int before = SdkRun.server.logLines.size();
        for (int i = 0; i < 9; i++) {
            pref.addToPref("{\"message\":\"line " + i + "\"}");
            Thread.sleep(2);
        }
        // Nine stored lines are one short of the ten a batch needs.
        assertEquals("not enough", upload());
        // The tenth stored line is not JSON; it completes the batch but is not sent, so nine lines
        // arrive.
        pref.addToPref("not json");
        assertEquals("sent", upload("{\"message\":\"during the upload\"}"));
        List<String> lines = SdkRun.server.logLines.subList(before, SdkRun.server.logLines.size());
        assertEquals(9, lines.size());
        // Each sent line gains the device and SDK fields the stored line lacked.
        JSONObject line = new JSONObject(lines.get(0));
        assertEquals("android", line.getJSONObject("os").getString("name"));
        assertEquals("mobile", line.getString("app"));
        assertEquals(6, line.getInt("SDKVersionCode"));
        assertEquals(Build.VERSION.SDK_INT, line.getInt("deviceVersionCode"));
        assertEquals(Build.MODEL, line.getString("deviceModel"));
        assertEquals(run.app.getPackageName(), line.getString("appName"));
        assertEquals(1, pref.getSize()); // the line stored during the upload waits for the next one
        assertEquals("{\"message\":\"during the upload\"}", pref.getLogs().values().iterator().next());
        assertEquals(1, pref.getLogs().size());
        // An int entry under key "1" sits among the stored strings; with ten more lines the upload
        // reports failed.
        pref.getPrefLogs().edit().putInt("1", 1).commit();
        for (int i = 0; i < 10; i++) pref.addToPref("{}");
        assertEquals("failed", upload());
        pref.resetLogs();
        // Forty concurrent writes from two threads must all survive, with the size count in step.
        Thread worker = new Thread(() -> {
            for (int i = 0; i < 20; i++) pref.addToPref("{}");
        });
        worker.start();
        for (int i = 0; i < 20; i++) pref.addToPref("{}"); // two threads log at once, often within one millisecond
        worker.join();
        assertEquals(40, pref.getLogs().size());
        assertEquals(40, pref.getSize());
        // Stopped directly, since no service was built for run.stop to destroy.
        SynoTor.stopSynoTor(run.app);
    }
}
