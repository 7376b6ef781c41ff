/*
 * Holds one test's handle on the SDK: start, or allowStart with startSynoTor and createService,
 * brings it up, and open adds a screen. machine, webView, bridge and the await methods reach into
 * the running service by reflection and Robolectric shadows, so they work only once the service
 * exists. The server and relay are static and shared by a class's tests, which set server before
 * any start.
 */
package com.synotor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;
import com.synotor.sdk.inner.bridge.JSInterface;
import com.synotor.sdk.inner.fsm.StateMachine;
import com.synotor.sdk.inner.fsm.SynoTorService;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.init.WebViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import standin.SynoTorSettingsServer;
import timber.log.Timber;

/**
 * The SDK run as an app runs it: startSynoTor on the Application against the settings stand-in,
 * the service the system then creates, and a screen of the app (one button).
 */
public final class SdkRun {
    /**
     * Used as the button's view id and written into the element paths the tests send, so the SDK
     * can find this button.
     */
    public static final int BUTTON = 0x0b01;
    static SynoTorSettingsServer server;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<SynoTorService> service;
    ActivityController<Screen> screen;

    public static class Screen extends Activity {
        /**
         * Counts clicks that reach the app's own listener.
         */
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            Button button = new Button(this);
            button.setId(BUTTON);
            button.setText("Order");
            button.setOnClickListener(v -> clicks++);
            root.addView(button);
            setContentView(root);
        }
    }

    /** The SDK starts once per process; each test is a new app's run. */
    static void allowStart() {
        ReflectionHelpers.setStaticField(SynoTor.class, "isRunning", false);
    }

    /** Starts the SDK (enabled null: a guid the server does not know); the system creates its service. */
    void start(String guid, Boolean enabled) throws Exception {
        allowStart();
        if (enabled != null) server.setEnabled(guid, enabled);
        SynoTor.startSynoTor(app, new SynoTorConfig(guid, "", SynoTorServerType.PROD, SynoTorSettingsServer.URL));
        createService();
    }

    void createService() {
        // Robolectric does not create started services itself: getNextStartedService takes the
        // intent the SDK's start queued, and create() runs onCreate with it, not onStartCommand.
        service = Robolectric.buildService(SynoTorService.class, shadowOf(app).getNextStartedService()).create();
    }

    Screen open() {
        // setup() drives the activity through create, start and resume, so it is on screen when
        // this returns.
        screen = Robolectric.buildActivity(Screen.class).setup();
        return screen.get();
    }

    void stop() {
        // The SDK stops before its service is destroyed; uprootAll then removes every planted
        // Timber tree, so this run's loggers do not carry into the next test.
        SynoTor.stopSynoTor(app);
        service.destroy();
        Timber.uprootAll();
    }

    StateMachine machine() {
        // Private fields are read by name, so renaming stateMachine, webViewManager or state in
        // the SDK breaks these lookups at run time.
        return ReflectionHelpers.getField(service.get(), "stateMachine");
    }

    WebView webView() {
        return ReflectionHelpers.<WebViewManager>getField(machine(), "webViewManager").getWebView();
    }

    /** The script's part: a call of the NativeBridge the SDK added to its web view. */
    void bridge(String json) {
        ((JSInterface) shadowOf(webView()).getJavascriptInterface("NativeBridge")).call("", json);
    }

    void await(BooleanSupplier done) {
        // Up to 500 rounds, each running due main-looper tasks, checking, then sleeping 20 ms for
        // background threads: about 10 s before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("not reached");
    }

    void awaitState(int id) {
        await(() -> {
            // state is null until the machine enters its first state.
            AState state = ReflectionHelpers.getField(machine(), "state");
            return state != null && state.getId() == id;
        });
    }

    /** Waits until the SDK has run this script in its web view. */
    void awaitJs(String js) {
        // Matches only the latest loadUrl, including the space after the colon, so a later script
        // hides an earlier one.
        await(() -> ("javascript: " + js).equals(shadowOf(webView()).getLastLoadedUrl()));
    }

    static Process relay;

    /** Starts the editor's relay stand-in (node stubs/editor/server.js, 127.0.0.1:8099), after npm ci when its packages are missing. */
    static void startRelay() throws Exception {
        // Relative paths resolve against the working directory, so tests must run from the module
        // root holding stubs/editor.
        File dir = new File("stubs/editor");
        new File("target").mkdirs();
        // npm ci runs only when node_modules is missing, its output going to
        // target/editor-npm.log; a nonzero exit stops the class setup.
        if (!new File(dir, "node_modules").isDirectory()
                && new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund", "--loglevel=error").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File("target/editor-npm.log")).start().waitFor() != 0) {
            throw new IllegalStateException("npm ci failed in stubs/editor, see target/editor-npm.log");
        }
        relay = new ProcessBuilder("node", "server.js", "8099").directory(dir).redirectErrorStream(true)
                .redirectOutput(new File("target/editor-relay.log")).start();
        // Polls the port up to 100 times, 100 ms apart; the first accepted connection counts as
        // started, and the probe socket is closed at once.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 8099)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the editor relay did not start, see target/editor-relay.log");
    }

    static void stopRelay() throws InterruptedException {
        // waitFor returns only once the process has ended, so its port is released.
        relay.destroy();
        relay.waitFor();
    }
}
