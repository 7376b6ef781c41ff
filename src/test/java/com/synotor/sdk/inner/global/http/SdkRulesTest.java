package com.synotor.sdk.inner.global.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.synotor.sdk.SdkRun;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.URLS;
import com.synotor.sdk.inner.capture.socket.SocketConnector;
import com.synotor.sdk.inner.finder.JsonToView;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPrintScreenPojo;
import com.synotor.sdk.inner.init.InitAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the jobs rest on: the settings' IsEnabled, the settings and script URLs, a view found by its path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<InitAsync.Event> events = new ArrayList<>();
    private final InitAsync.Response response = events::add;
    private VolleyRequest sent;
    private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack())) {
        @Override
        public <T> Request<T> add(Request<T> request) {
            sent = (VolleyRequest) request;
            return request;
        }
    };

    private boolean enabledBy(String settings) {
        sent.parseNetworkResponse(new NetworkResponse(settings.getBytes()));
        return events.get(events.size() - 1).isEnabled();
    }

    @Test
    public void isEnabledIsReadFromTheSettingsJsonObject() {
        new InitAsync(app, queue, new SynoTorConfig("g"), response);
        assertTrue(enabledBy("synotorSettings({\"Guid\":\"g\",\"Styles\":{\"a\":1},\"IsEnabled\":true});"));
        assertTrue(events.get(0).getSnippet().contains("synotor.src = 'https://cdn.synotor.com/users/g/synotor_g_https.js'"));
        assertFalse(enabledBy("{\"IsEnabled\":false}"));
        assertFalse(enabledBy("{\"Guid\":\"g\"}"));
        assertFalse(enabledBy("{\"IsEnabled\":\"maybe\"}"));
        assertFalse(enabledBy("not found"));
        assertNull(events.get(events.size() - 1).getSnippet());
    }

    @Test
    public void urlsFollowTheCustomUrlAndEnvironment() {
        SynoTorConfig custom = new SynoTorConfig("g", "qa", SynoTorServerType.PROD, "http://127.0.0.1:8097");
        assertEquals("http://127.0.0.1:8097/users/g/qa/settings.txt", new InitAsync(app, queue, custom, response).getUrl());
        assertEquals("http://127.0.0.1:8097/users/g/qa/synotor_g_https.js", URLS.buildScriptUrl(custom));
        String settings = new InitAsync(app, queue, new SynoTorConfig("g", ""), response).getUrl();
        assertTrue(settings.startsWith("https://s3.amazonaws.com/") && settings.endsWith(".com/users/g/settings.txt"));
        assertEquals("https://dev-cdn.example/users/g/qa/synotor_g_https.js", URLS.buildScriptUrl(new SynoTorConfig("g", "qa", SynoTorServerType.DEV)));
        assertEquals("https://cdn.synotor.com/users/g/synotor_g_https.js", URLS.buildScriptUrl(new SynoTorConfig("g", " ")));
        assertEquals("http://127.0.0.1:8097/event/bulkLog", URLS.buildEventLogUrl(custom));
        assertEquals("https://editor.synotor.com/ScreenshotApi/UploadImage", URLS.buildScreenshotUploadUrl(new SynoTorConfig("g")));
    }

    @Test
    public void screenshotIsPostedAsAFormWithItsJpegDataUrlIdAndTheEditorsUser() throws Exception {
        Activity activity = Robolectric.buildActivity(SdkRun.Screen.class).setup().get();
        ViewPrintScreenPojo shot = new ViewPrintScreenPojo(new WeakReference<>(activity), activity.findViewById(SdkRun.BUTTON));
        shot.upload(new SynoTorConfig("g", "", SynoTorServerType.PROD, "http://127.0.0.1:8097"), queue, "user-1", "token-1",
                new SocketConnector("http://127.0.0.1:9", "g", null));
        assertEquals("http://127.0.0.1:8097/ScreenshotApi/UploadImage", sent.getUrl());
        assertEquals(Request.Method.POST, sent.getMethod());
        assertEquals(Request.Priority.HIGH, sent.getPriority());
        assertTrue(sent.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(sent.getBody(), StandardCharsets.UTF_8).split("&")) {
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        assertEquals(4, form.size());
        assertTrue(form.get("imageId").matches("[0-9a-f]{32}"));
        assertTrue(form.get("imageDataUrl").matches("data:image/jpeg;base64,[A-Za-z0-9+/=]+"));
        assertEquals("user-1", form.get("userId"));
        assertEquals("token-1", form.get("userToken"));
    }

    private JsonToView find(Activity activity, String activityName, String path) {
        String json = "{\"activity\":\"" + activityName + "\",\"indexOfListInPath\":-1,\"path\":" + path + "}";
        return new JsonToView(new WeakReference<>(activity), new Gson().fromJson(json, ViewPathWrapperPojo.class));
    }

    @Test
    public void viewIsFoundByIdOrByChildIndexesInItsActivity() {
        Activity activity = Robolectric.buildActivity(SdkRun.Screen.class).setup().get();
        View button = activity.findViewById(SdkRun.BUTTON);
        JsonToView byId = find(activity, SdkRun.Screen.class.getCanonicalName(), "[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]");
        assertSame(button, byId.getView());
        assertEquals(0, byId.getOffScreen());
        JsonToView byIndex = find(activity, SdkRun.Screen.class.getCanonicalName(), "[{\"id\":-1,\"indexOfChild\":-1,\"suspectType\":1},"
                + "{\"id\":-1,\"indexOfChild\":0,\"suspectType\":1},{\"id\":" + android.R.id.content + ",\"indexOfChild\":0,\"suspectType\":0}]");
        assertSame(button, byIndex.getView());
        JsonToView otherScreen = find(activity, "com.example.OtherActivity", "[{\"id\":" + SdkRun.BUTTON + ",\"indexOfChild\":-1,\"suspectType\":0}]");
        assertNull(otherScreen.getView());
        assertEquals(1, otherScreen.getOffScreen());
    }
}
