/*
 * Runs the SDK end to end as an app would, against a local settings server on a loopback port. The
 * app turns on debug logs and starts the SDK with a custom settings URL, then the service is
 * created and a screen opened. Once the state machine reaches state 10, the test checks the hidden
 * web view's page: its base URL, the settings JSON written into it, a script source built from the
 * custom URL and the account id, and the NativeBridge interface added for the script.
 */
package com.synotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.SynoTorSettingsServer;

/**
 * The SDK's example: an app starts the SDK on its Application, pointed at the settings stand-in,
 * then opens a screen; the account's script boots in the SDK's hidden web view and the player runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SynoTorExampleTest {

    @BeforeClass
    public static void startSettingsServer() throws Exception {
        // One server serves the whole class and is shared with SdkRun through a static field, so
        // it must be stopped once after all tests.
        SdkRun.server = new SynoTorSettingsServer(); // 127.0.0.1:8097
    }

    @AfterClass
    public static void stopSettingsServer() {
        SdkRun.server.stop();
    }

    @Test
    public void appStartsTheSdk() throws Exception {
        SdkRun run = new SdkRun();
        // The settings are set before the start so that the first fetch already reads IsEnabled
        // true.
        SdkRun.server.setEnabled("example-guid", true);
        SdkRun.allowStart();

        // The app, in its Application.onCreate:
        SynoTor.shouldDisplayDebugLogs(true);
        SynoTor.startSynoTor(run.app, new SynoTorConfig("example-guid", "", SynoTorServerType.PROD, "http://127.0.0.1:8097"));

        run.createService();
        run.open();
        run.awaitState(10);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(run.webView()).getLastLoadDataWithBaseURL();
        assertEquals("http://localhost/", page.baseUrl);
        assertTrue(page.data.contains("window.synotor_custom_settings_data={\"Guid\":\"example-guid\",\"Environment\":\"\",\"IsEnabled\":true};"));
        assertTrue(page.data.contains("synotor.src = 'http://127.0.0.1:8097/users/example-guid/synotor_example-guid_https.js'"));
        assertNotNull(shadowOf(run.webView()).getJavascriptInterface("NativeBridge"));
        run.stop();
    }
}
