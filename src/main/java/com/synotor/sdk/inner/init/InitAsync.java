/*
 * Fetches the settings file for the configured guid and turns it into a ready-to-load HTML page
 * for the SDK web view. The constructor builds the settings URL from the config, creates the
 * Volley request and hands it to BaseRequest. On a response the callback checks the IsEnabled
 * flag, builds a bootstrap script with timing marks, device and app version variables and the raw
 * settings, wraps it in HTML and reports an Event to the caller's Response. The context and the
 * Response are both held weakly, so a collected listener only produces a log line.
 */
package com.synotor.sdk.inner.init;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.URLS;
import com.synotor.sdk.inner.global.base.BaseEvent;
import com.synotor.sdk.inner.global.http.BaseRequest;
import com.synotor.sdk.inner.global.http.IVolleyBackgroundResponse;
import com.synotor.sdk.inner.global.http.VolleyRequest;
import timber.log.Timber;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.synotor.sdk.inner.utils.Tracker;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InitAsync extends BaseRequest {
    /* members */
    private final WeakReference<Context> contextRef;
    private final SynoTorConfig config;
    private final WeakReference<Response> responseRef;
    /**
     * Wall-clock milliseconds: requestTime when the request object is built, responseTime when a
     * non-error response arrives, appStartTime from Tracker; all three go into the timing script.
     */
    private long requestTime;
    private long responseTime;
    private long appStartTime;


    public InitAsync(Context context, RequestQueue requestQueue, SynoTorConfig config, Response response) {
        // buildSettingsUrl is static because it runs inside the super call, before any instance
        // field is set.
        super(requestQueue, buildSettingsUrl(config));
        this.contextRef = new WeakReference<>(context);
        this.config = config;
        this.responseRef = new WeakReference<>(response);
        this.appStartTime = Tracker.getSdkStartTime(context);

        // createRequest stamps requestTime, so the settings-start mark is the moment of
        // construction.
        VolleyRequest request = createRequest();
        setRequest(request);
    }


    /* helper methods */
    private void notifyResponse(Event event) {
        // If the Response has been collected the event is lost and only logged.
        if (responseRef.get() != null) {
            responseRef.get().onResponse(event);
        } else {
            Timber.e("setRequest() settings callback returned null. reference lost?.\nconfig: %s.\nevent: %s", config.toString(), event.toString());
        }
    }

    private VolleyRequest createRequest(){
        requestTime = System.currentTimeMillis();

        return new VolleyRequest(getUrl(), new IVolleyBackgroundResponse<String>() {
            @Override
            public void onResponseBackgroundThread(String response) {
                handleBackgroundResponse(response);
            }

            // Three outcomes: a null body gives Event(false, null); a body without a true
            // IsEnabled gives Event(false, null); otherwise Event(true, html) carries the full
            // bootstrap page.
            public void handleBackgroundResponse(String response) {
                // Stamped before parsing, so the settings-end mark is arrival time and not parse
                // time.
                InitAsync.this.responseTime = System.currentTimeMillis();

                if (response == null) {
                    Timber.e("onResponseBackgroundThread() response returned null. config: %s", config.toString());
                    notifyResponse(new Event(false, null));

                } else {
                    boolean isEnabled = parseIsEnabled(response);
                    if (!isEnabled) {
                        notifyResponse(new Event(false, null));

                    } else {
                        String scriptURL = URLS.buildScriptUrl(config);
                        // The raw response text is embedded, not just the parsed object, so any
                        // text around the JSON object also ends up in the script.
                        String script = buildInitScript(scriptURL, response);
                        String html = wrapInHtml(script);
                        notifyResponse(new Event(true, html));
                    }
                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors report an error Event and leave responseTime unset.
                Timber.e("onErrorResponse() error: %s. config: %s. url: %s", error.getMessage(), config.toString(), getUrl());
                notifyResponse(new Event("settings request error"));
            }
        });
    }

    /**
     * Example: for a body like cb({"IsEnabled":true}) the text from the first '{' to the last '}'
     * is parsed and true comes back; an empty body, bad JSON or a missing key all give false.
     */
    private final boolean parseIsEnabled(String data) {
        int start = data.indexOf("{");
        int end = data.lastIndexOf("}");
        // No '{' at all, or a last '}' before the first '{', means there is no object to parse.
        if (start < 0 || end < start) {
            Timber.e("getIsEnabledFromSettings() sub-string error: no json object found. original string: %s", data);
            return false;
        }
        String substring = data.substring(start, end + 1);
        boolean isEnabled = false;

        try {
            JSONObject jsonObject = new JSONObject(substring);
            if (jsonObject.has("IsEnabled")) {
                isEnabled = jsonObject.getBoolean("IsEnabled");

            } else {
                Timber.e("getIsEnabledFromSettings() sub-string error: 'isEnabled' param wasn't found. original string: " + data + ". sub-string:" + substring);
            }

        } catch (JSONException e) {
            Timber.e("getIsEnabledFromSettings() json error: %s. original string: %s. sub-string: %s", e.getMessage(), data, substring);
        }

        return isEnabled;
    }

    private final String wrapInHtml(String script) {
        // The script goes into the head of an otherwise empty page; as a format argument, any '%'
        // inside it is left untouched.
        return String.format("<html><head><script>%s</script></head><body></body></html>", script);
    }

    /**
     * Within the wrapper, window.android and the settings data are set before the config globals,
     * and the async script tag for url is inserted last, before the page's first script, so the
     * loaded library sees all of them.
     */
    private final String buildInitScript(String url, @Nullable String settingsData) {
        // timing helpers run outside the wrapper; the rest runs inside an immediately invoked function
        String timingScript = "function addTimeStamp(t,a){try{window._synotorInternals||(window._synotorInternals={});var e,i;_synotorInternals.timing?(e=_synotorInternals.timing,i=a-e.list[e.list.length-1].time):(e=_synotorInternals.timing={},e.map={},e.list=[],e.delta=[],i=0),e.map[t]=a,e.list.push({name:t,time:a}),e.delta.push({name:t,delta:i})}catch(n){}}addTimeStamp(\"androidSDKStart\","
                + appStartTime + "),addTimeStamp(\"SettingsFileStart\"," + requestTime + "),addTimeStamp(\"SettingsFileEnd\"," + responseTime + ");";
        // settingsData is inserted verbatim as a JavaScript expression, and a null argument
        // becomes the literal null.
        String settingsScript = "window.synotor_custom_settings_data=" + settingsData + ";";
        String deviceVarScript = "window.android ={SDKVersionCode: 6,SDKVersionName: '1.0.6',deviceVersionCode: "
                + Build.VERSION.SDK_INT + ",appVersionCode: " + getAppVersionCode() + ",appVersionName: '" + getAppVersionName() + "'};";
        return timingScript + "(function() {" + deviceVarScript + settingsScript
                + "window.perf_test_name=\"NativeAndroid\";window.synotor_dont_check_browser = '1'; window._synotorConfig = {platform:4, smartLoad:true}; _synotorInternals = {localLib : false}; var synotor = document.createElement('script'); synotor.type = 'text/javascript'; synotor.async = true; synotor.src = '"
                + url
                + "'; var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(synotor, s);})();";
    }

    private final PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException{
        return contextRef.get().getPackageManager().getPackageInfo(contextRef.get().getPackageName(), 0);
    }

    private final String getAppVersionName(){
        String versionName;
        try {
            PackageInfo pInfo = getPackageInfo();
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // Lookup failures fall back to an empty name here and to 0 for the code below.
            versionName = "";
            Timber.e("getAppVersionName() NameNotFound Exception: %s", e.getMessage());
        }
        return versionName;
    }

    private final int getAppVersionCode(){
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageInfo();
            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("getAppVersionCode() NameNotFound Exception: %s", e.getMessage());
        }
        return versionCode;
    }

    private static final String buildSettingsUrl(@NonNull SynoTorConfig config) {
        String serverName = config.getServer().getValue();
        String spoGuid = config.getGuid();
        String environment = config.getEnvironment();
        // A null or empty environment adds no path segment; otherwise it gains a leading slash.
        if (environment == null || environment.isEmpty()) {
            environment = "";

        } else {
            environment = "/" + environment;
        }

        String prefixUrl;
        // Without a custom URL the prefix is the default storage host built from the server value,
        // with PROD replaced by the fixed name maketutorial; a custom URL replaces the whole
        // prefix and ignores the server type.
        if (config.getCustomUrl() == null) {
            if (config.getServer() == SynoTorServerType.PROD) {
                serverName = "maketutorial";
            }
            prefixUrl = "https://s3.amazonaws.com/s3." + serverName + ".com";

        } else {
            prefixUrl = config.getCustomUrl();
        }

        // Example: custom prefix P, guid G and environment qa give P/users/G/qa/settings.txt; with
        // no environment, P/users/G/settings.txt.
        return prefixUrl + "/users/" + spoGuid + environment + "/settings.txt";
    }

    /* types */
    public interface Response {
        void onResponse(Event event);
    }

    /**
     * Settings result: the two-argument form is a completed request (error flag false), with
     * snippet holding the page only when enabled; the one-argument form is an error carrying its
     * message and is never enabled.
     */
    public static final class Event extends BaseEvent {
        private final boolean enabled;
        private final String snippet;

        public Event(boolean isEnabled, String data) {
            super(false, null);
            enabled = isEnabled;
            snippet = data;
        }

        public Event(String error) {
            super(true, error);
            enabled = false;
            snippet = null;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getSnippet() {
            return snippet;
        }
    }
}
