/*
 * Tests the SDK's pieces one at a time, apart from the service and the state machine. A
 * RequestQueue whose add only records the request lets a test run the request's parser or read its
 * URL, method and body with no network. The other tests build views in a Robolectric activity and
 * check several things: finding a view by its path in both directions, the preference search on a
 * bare data folder, and the bridge's app launch against a faked package manager.
 */
package com.synotor.sdk.inner.global.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.synotor.sdk.SdkRun;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.URLS;
import com.synotor.sdk.inner.capture.socket.SocketConnector;
import com.synotor.sdk.inner.finder.JsonToView;
import com.synotor.sdk.inner.finder.ViewToJson;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPrintScreenPojo;
import com.synotor.sdk.inner.init.InitAsync;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;
import com.synotor.sdk.inner.storage.SharedPreferencesInspector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the jobs rest on: the settings' IsEnabled, the settings and script URLs, a view found by its path,
 * the storage lookup and the bridge's app action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<InitAsync.Event> events = new ArrayList<>();
    /**
     * InitAsync hands each parsed settings result to this list; the tests read the newest entry.
     */
    private final InitAsync.Response response = events::add;
    private VolleyRequest sent;
    /**
     * add keeps the request instead of sending it, so nothing leaves the process and sent always
     * holds the last one.
     */
    private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack())) {
        @Override
        public <T> Request<T> add(Request<T> request) {
            sent = (VolleyRequest) request;
            return request;
        }
    };

    /**
     * Feeds the text to the recorded request's parser as if the server had sent it, then returns
     * IsEnabled from the event that produced.
     */
    private boolean enabledBy(String settings) {
        sent.parseNetworkResponse(new NetworkResponse(settings.getBytes()));
        return events.get(events.size() - 1).isEnabled();
    }

    @Test
    public void isEnabledIsReadFromTheSettingsJsonObject() {
        new InitAsync(app, queue, new SynoTorConfig("g"), response);
        // The settings may be wrapped in a call and hold nested objects; IsEnabled is still read
        // from the JSON object.
        assertTrue(enabledBy("synotorSettings({\"Guid\":\"g\",\"Styles\":{\"a\":1},\"IsEnabled\":true});"));
        // With no custom URL, the snippet's script comes from the default script host, under a
        // path built from the guid.
        assertTrue(events.get(0).getSnippet().contains("synotor.src = 'https://cdn.synotor.com/users/g/synotor_g_https.js'"));
        // IsEnabled false, missing, not a boolean, or text with no JSON at all each count as
        // disabled; the last also gives no snippet.
        assertFalse(enabledBy("{\"IsEnabled\":false}"));
        assertFalse(enabledBy("{\"Guid\":\"g\"}"));
        assertFalse(enabledBy("{\"IsEnabled\":\"maybe\"}"));
        assertFalse(enabledBy("not found"));
        assertNull(events.get(events.size() - 1).getSnippet());
    }

    @Test
    public void urlsFollowTheCustomUrlAndEnvironment() {
        SynoTorConfig custom = new SynoTorConfig("g", "qa", SynoTorServerType.PROD, "http://127.0.0.1:8097");
        // With a custom URL the environment becomes a path step after the guid, for both the
        // settings and the script.
        assertEquals("http://127.0.0.1:8097/users/g/qa/settings.txt", new InitAsync(app, queue, custom, response).getUrl());
        assertEquals("http://127.0.0.1:8097/users/g/qa/synotor_g_https.js", URLS.buildScriptUrl(custom));
        String settings = new InitAsync(app, queue, new SynoTorConfig("g", ""), response).getUrl();
        assertTrue(settings.startsWith("https://s3.amazonaws.com/") && settings.endsWith(".com/users/g/settings.txt"));
        // Server type DEV picks the dev script host, still with the environment step.
        assertEquals("https://dev-cdn.example/users/g/qa/synotor_g_https.js", URLS.buildScriptUrl(new SynoTorConfig("g", "qa", SynoTorServerType.DEV)));
        // An environment of only a space counts as none, so no extra path step is added.
        assertEquals("https://cdn.synotor.com/users/g/synotor_g_https.js", URLS.buildScriptUrl(new SynoTorConfig("g", " ")));
        // The event log URL also follows the custom URL; without one, the screenshot upload goes
        // to the editor host.
        assertEquals("http://127.0.0.1:8097/event/bulkLog", URLS.buildEventLogUrl(custom));
        assertEquals("https://editor.synotor.com/ScreenshotApi/UploadImage", URLS.buildScreenshotUploadUrl(new SynoTorConfig("g")));
    }

    @Test
    public void screenshotIsPostedAsAFormWithItsJpegDataUrlIdAndTheEditorsUser() throws Exception {
        Activity activity = Robolectric.buildActivity(SdkRun.Screen.class).setup().get();
        ViewPrintScreenPojo shot = new ViewPrintScreenPojo(new WeakReference<>(activity), activity.findViewById(SdkRun.BUTTON));
        // The socket connector is only passed along; the test reads the request that upload
        // queued.
        shot.upload(new SynoTorConfig("g", "", SynoTorServerType.PROD, "http://127.0.0.1:8097"), queue, "user-1", "token-1",
                new SocketConnector("http://127.0.0.1:9", "g", null));
        assertEquals("http://127.0.0.1:8097/ScreenshotApi/UploadImage", sent.getUrl());
        assertEquals(Request.Method.POST, sent.getMethod());
        assertEquals(Request.Priority.HIGH, sent.getPriority());
        assertTrue(sent.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        Map<String, String> form = new HashMap<>();
        // Splits the body on & and then on =, and URL-decodes each value; form encoding escapes
        // those signs inside values, so the split is exact.
        for (String pair : new String(sent.getBody(), StandardCharsets.UTF_8).split("&")) {
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        assertEquals(4, form.size());
        // imageId is 32 lowercase hex digits, and the image is a base64 JPEG data URL.
        assertTrue(form.get("imageId").matches("[0-9a-f]{32}"));
        assertTrue(form.get("imageDataUrl").matches("data:image/jpeg;base64,[A-Za-z0-9+/=]+"));
        assertEquals("user-1", form.get("userId"));
        assertEquals("token-1", form.get("userToken"));
    }

    private JsonToView find(Activity activity, String activityName, String path) {
        // indexOfListInPath is -1, as in these paths that pass through no list.
        String json = "{\"activity\":\"" + activityName + "\",\"indexOfListInPath\":-1,\"path\":" + path + "}";
        return new JsonToView(new WeakReference<>(activity), new Gson().fromJson(json, ViewPathWrapperPojo.class));
    }

    @Test
    public void viewIsFoundByIdOrByChildIndexesInItsActivity() {
        Activity activity = Robolectric.buildActivity(SdkRun.Screen.class).setup().get();
        View button = activity.findViewById(SdkRun.BUTTON);
        // By id: a single step with the button's id.
        JsonToView byId = find(activity, SdkRun.Screen.class.getCanonicalName(), "[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]");
        assertSame(button, byId.getView());
        assertEquals(0, byId.getOffScreen());
        // Steps with id -1 are matched by their child index, with the content view as the only id
        // on the path.
        JsonToView byIndex = find(activity, SdkRun.Screen.class.getCanonicalName(), "[{\"id\":-1,\"indexOfChild\":-1,\"suspectType\":1},"
                + "{\"id\":-1,\"indexOfChild\":0,\"suspectType\":1},{\"id\":" + android.R.id.content + ",\"indexOfChild\":0,\"suspectType\":0}]");
        assertSame(button, byIndex.getView());
        // An activity name that differs from the screen's gives no view and counts as off screen
        // (1), even though the id exists.
        JsonToView otherScreen = find(activity, "com.example.OtherActivity", "[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]");
        assertNull(otherScreen.getView());
        assertEquals(1, otherScreen.getOffScreen());
    }

    /** A row of a list without an id is found from the nearest ancestor with one; an item not laid out is off screen. */
    @Test
    public void listItemIsFoundThroughItsListOrReportedOffScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(0x0b02);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setId(0x0b03);
        // The recycler is 0 px tall, so it lays out no items.
        column.addView(recycler, new LinearLayout.LayoutParams(100, 0));
        List<String> rides = new ArrayList<>();
        for (int i = 0; i < 100; i++) rides.add("Ride " + i);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rides));
        // A 300 px list lays out only its first rows out of 100.
        column.addView(list, new LinearLayout.LayoutParams(100, 300));
        frame.addView(column);
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        // A path recorded from the row and fed back finds that same row.
        ViewPathWrapperPojo path = new ViewToJson(row, activity).getWrapper();
        assertSame(row, new JsonToView(new WeakReference<>(activity), path).getView());
        // The same path with position 90 points at a row that is never laid out, so it reports off
        // screen.
        ViewPathWrapperPojo scrolledOff = new ViewPathWrapperPojo(path.getActivityName(), path.getPath(), path.getIndexOfListInPath(), 90);
        assertEquals(1, new JsonToView(new WeakReference<>(activity), scrolledOff).getOffScreen());
        // An item path into the zero-height recycler finds no child there and is off screen.
        String item = "{\"activity\":\"android.app.Activity\",\"indexOfListInPath\":1,\"viewPositionInList\":0,\"path\":[{\"id\":-1,"
                + "\"indexOfChild\":-1,\"suspectType\":1},{\"id\":" + 0x0b03 + ",\"indexOfChild\":0,\"suspectType\":0,\"listType\":20}]}";
        assertEquals(1, new JsonToView(new WeakReference<>(activity), new Gson().fromJson(item, ViewPathWrapperPojo.class)).getOffScreen());
        // A cleared activity reference also reports off screen rather than failing.
        assertEquals(1, new JsonToView(new WeakReference<>(null), path).getOffScreen()); // the screen is gone
    }

    @Test
    public void storageLookupWithoutPreferenceFilesFindsNoKey() throws Exception {
        // A fresh app has no shared_prefs folder. The lookup must handle that folder both missing
        // and empty, and give an empty JSON object either time.
        File folder = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        assertFalse(folder.exists());
        assertEquals("{}", new SharedPreferencesInspector(app).findValue("rides").toJson());
        assertTrue(folder.mkdirs());
        assertEquals("{}", new SharedPreferencesInspector(app).findValue("rides").toJson());
    }

    /** The bridge's app action opens the app it is given, else that app's store page. */
    @Test
    public void bridgeOpensTheGivenAppOrElseItsStorePage() {
        Activity activity = Robolectric.buildActivity(SdkRun.Screen.class).setup().get();
        WeakReference<Activity> ref = new WeakReference<>(activity);
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registers a launcher activity for the other package, so its launch intent can be
        // resolved.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        BridgeDataPojo data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"androidApp\":\"com.example.stored\"}", BridgeDataPojo.class);
        // An installed package with a launcher is started directly, even with no store package
        // given.
        assertTrue(data.openApp(ref, "com.example.other", null));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
        // A package with no launcher opens its store page instead, through a market details URI
        // built from the package name.
        assertTrue(data.openApp(ref, "com.example.missing", "com.android.vending"));
        assertEquals("market://details?id=com.example.missing", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
