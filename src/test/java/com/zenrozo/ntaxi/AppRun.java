/*
 * Drives a Robolectric app run by hand. launch() and the private step() keep a back stack of
 * activity controllers and a map of service controllers, fed with the intents the app starts and
 * stops. Every wait in until(), waitFor() and advance() goes through step(). Each step idles the
 * main looper, opens started activities, starts or destroys services, then tears down finishing
 * screens and hands their results to the screen that asked for them. Intents whose target class
 * cannot be loaded go to external instead. Static helpers start and stop TaxiService and
 * GoogleWebServices, reset the app's singletons and start the Parse server once per JVM.
 */
package com.zenrozo.ntaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GoogleWebServices;
import standin.PushService;
import standin.TaxiService;

/**
 * Runs the app under Robolectric as a device would: the activities and services it starts are
 * created, finished ones are dropped and their results handed back, and the main looper and its
 * clock move on while the stand-ins answer.
 */
public final class AppRun {
    /** The place where the device is: central São Paulo, where the stand-ins' fleet runs. */
    public static final double LAT = -23.5614, LNG = -46.6559;

    /**
     * One activity on the back stack: the controller driving it, the activity below that started
     * it (null for the first), and the request code it was started with (-1 when no result is
     * expected). It also records whether it got past onCreate into start and resume, which decides
     * whether step() must pause and stop it before destroying it.
     */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity requester;
        int requestCode = -1;
        boolean shown;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents the app started that name no class on the test classpath, such as settings screens
     * and implicit actions, in the order they came. They are never run; tests read them and answer
     * with comeBack().
     */
    public final List<Intent> external = new ArrayList<Intent>();
    /**
     * Back stack, with the last element as the top screen.
     */
    private final List<Screen> stack = new ArrayList<Screen>();
    /**
     * Running services by class name, so a second start of the same service reuses its controller
     * and only delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Folder for screenshots; while null, shoot() writes nothing.
     */
    private File screens;
    /**
     * Count of screenshots taken, used as the two-digit prefix of each file name.
     */
    private int shots;

    public AppRun() {
        // Grants the runtime permissions the app checks and enables GPS before the first fix is
        // simulated.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps();
    }

    /** The device's GPS reports its place. */
    public void gps() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // The fix is stamped with the wall-clock time of this call.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Puts the push service stand-in on the device, so that the app's registration is answered. */
    public void installPush() {
        ComponentName push = new ComponentName(PushService.PACKAGE, PushService.class.getName());
        // Registers the component and gives it a filter for the REGISTER action, so component()
        // can resolve the app's implicit intent with that action to it; without the filter that
        // intent resolves to nothing.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(push);
        shadowOf(app.getPackageManager()).addIntentFilterForService(push, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
    }

    /** The taxi stand-in's open sessions, by id. */
    public static JsonObject sessions() {
        // Asks TaxiService for its state as JSON through its control call and keeps only the
        // sessions object; it is static, so it needs no AppRun.
        return JsonParser.parseString(TaxiService.control("state")).getAsJsonObject().getAsJsonObject("sessions");
    }

    public static void startStandIns() throws Exception {
        // The taxi server listens on 8095, the port the tests' URLs also name.
        TaxiService.start(8095);
        GoogleWebServices.start(8096);
    }

    public static void stopStandIns() {
        TaxiService.stop();
        GoogleWebServices.stop();
    }

    /** Writes a PNG of each screen that comes up into the folder, and its class name on stdout. */
    public AppRun screenshots(File folder) {
        // Returns this so the call chains onto the constructor.
        screens = folder;
        folder.mkdirs();
        return this;
    }

    /** Starts the app from its launcher intent. */
    public Activity launch() {
        // Request code -1, because the first screen has no requester to return a result to.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        return top();
    }

    public Activity top() {
        // Null when the stack is empty, as after the last screen has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> screen) {
        // After 60 s of real time without the wanted class on top, this throws and names the
        // actual top. The cast below holds because isInstance passed.
        if (!until(() -> screen.isInstance(top())))
            throw new AssertionError("expected " + screen.getSimpleName() + " on top, have " + top());
        return (T) top();
    }

    /** Moves the device on, a little of its clock at a time, until the condition holds (60 s real time at most). */
    public boolean until(BooleanSupplier condition) {
        // The deadline is real time. Each round moves the device clock 50 ms and also sleeps 10 ms
        // of real time, so the app's background threads and the servers get to run. Since a round
        // takes at least 10 ms, the device clock moves at most about 300 s before false is
        // returned.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            step(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Moves the device's clock on by the given time, a second at a time. */
    public void advance(Duration time) {
        // Steps of at most one second, so screens started or finished mid-way are handled between
        // steps: 2500 ms runs as 1000, 1000 and 500. Unlike until(), this never sleeps in real
        // time.
        for (long ms = time.toMillis(); ms > 0; ms -= 1000)
            step(Duration.ofMillis(Math.min(ms, 1000)));
    }

    public <T extends Service> T service(Class<T> type) {
        // Null if the service was never started or has been stopped, because step() removes
        // stopped ones.
        ServiceController<? extends Service> s = services.get(type.getName());
        return s == null ? null : type.cast(s.get());
    }

    private void step(Duration time) {
        // Runs all main looper work due within the time, moving its clock on, before any started
        // intents are collected.
        ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The result request is read from the current top. That top is still the requester,
            // because open() has not pushed the new screen yet.
            ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            open(next, forResult != null ? forResult.requestCode : -1);
        }
        // Services start after activities, in the order the app started them.
        while ((next = shadowOf(app).getNextStartedService()) != null)
            startService(next);
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            // Only a stopped service that names a component and was started by this run is
            // destroyed; any other stop is ignored.
            ServiceController<? extends Service> s = next.getComponent() == null ? null : services.remove(next.getComponent().getClassName());
            if (s != null)
                s.destroy();
        }
        // Walks from the top down, so removing index i leaves the lower, unvisited indices in
        // place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.controller.get().isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // A screen that finished in onCreate was never started, so it goes straight to
            // destroy.
            if (screen.shown)
                screen.controller.pause().stop();
            screen.controller.destroy();
            // The result reaches the requester before it restarts, as Android delivers
            // onActivityResult before onResume. Reflection is needed because the method is
            // protected.
            if (screen.requestCode >= 0) {
                ShadowActivity finished = shadowOf(screen.controller.get());
                ReflectionHelpers.callInstanceMethod(Activity.class, screen.requester, "onActivityResult",
                        ClassParameter.from(int.class, screen.requestCode),
                        ClassParameter.from(int.class, finished.getResultCode()),
                        ClassParameter.from(Intent.class, finished.getResultIntent()));
            }
            // The screen below comes back into view, and is photographed, only when the finished
            // screen was the top one.
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.restart().start().resume();
                shoot();
            }
        }
        // Runs work posted by the lifecycle calls and results above.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            // An intent with no component fails here as well, so implicit intents also end up in
            // external.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            external.add(intent);
            return;
        }
        Activity requester = top();
        if (requester != null)
            stack.get(stack.size() - 1).controller.pause().stop();
        Screen screen = new Screen();
        screen.requester = requester;
        screen.requestCode = requestCode;
        stack.add(screen);
        screen.controller = Robolectric.buildActivity(type, intent).create();
        // One that finishes in onCreate goes straight to onDestroy, as on a device.
        if (screen.shown = !screen.controller.get().isFinishing())
            screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        shoot();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // An implicit intent is resolved through the package manager first, for example the push
        // REGISTER intent once installPush() has added its filter.
        String name = component(intent).getClassName();
        ServiceController<? extends Service> s = services.get(name);
        try {
            if (s == null) {
                // Created once per class, so the controller keeps the intent of its first start.
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, s);
            }
        } catch (ClassNotFoundException e) {
            external.add(intent);
            return;
        }
        // Every start, first or repeated, reaches onStartCommand with its own intent.
        s.withIntent(intent).startCommand(0, services.size());
    }

    private void shoot() {
        Activity activity = top();
        if (screens == null || activity == null)
            return;
        // Idles first, so posted layout and updates are in the frame.
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = draw();
        // The third shot, taken of MainActivity, is written as 03-MainActivity.png.
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println(activity.getClass().getName());
    }

    /** Forgets what the app's singletons kept from an earlier test (Global, the database), as a fresh install. */
    public static void forget() {
        // Clearing the static instance fields makes the next access build new singletons.
        ReflectionHelpers.setStaticField(com.zenrozo.ntaxi.global.Global.class, "instance", null);
        ReflectionHelpers.setStaticField(com.zenrozo.ntaxi.database.DatabaseHelper.class, "instance", null);
    }

    /** Draws the top screen once, as the display does each frame (osmdroid's map scrolls only when drawn); returns the frame. */
    public Bitmap draw() {
        View root = top().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1x1 frame.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        return frame;
    }

    /** The user comes back from the outside screen (in external) that the top screen opened for a result. */
    public void comeBack(int requestCode, int resultCode, Intent data) {
        // The outside intent in external is never run, so this only delivers the result to the top
        // screen. The request code must match the one that screen used.
        ReflectionHelpers.callInstanceMethod(Activity.class, top(), "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
    }

    /** Lets the device play the app's horn (res/raw/horn) as MediaPlayer.create opens it. */
    public AppRun sound() {
        // Registers a 1000 ms duration with no preparation delay under the resource's
        // android.resource URI, the data source ShadowMediaPlayer sees.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.horn),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return this;
    }

    /** The service an intent names, or the one the package manager resolves an implicit intent to. */
    private ComponentName component(Intent intent) {
        ResolveInfo found = intent.getComponent() != null ? null : app.getPackageManager().resolveService(intent, 0);
        // An explicit component wins. If nothing resolves an implicit intent, the null component
        // is returned.
        return found == null ? intent.getComponent() : new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
    }

    /**
     * Guarded by the synchronized startParse(), so concurrent callers start the server once.
     */
    private static boolean parseStarted;

    /** Starts the Parse server (stubs/parse/start.sh) once per JVM; one this started stops when the JVM ends. */
    public static synchronized void startParse() throws Exception {
        if (parseStarted)
            return;
        File pid = new File("target/parse-server.pid");
        // Removes a stale pid file, so that a file present after the script means this run started
        // a server.
        pid.delete();
        Process start = new ProcessBuilder("bash", "stubs/parse/start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/parse-start.log")).start();
        // A failed start leaves parseStarted false, so a later call tries again.
        if (start.waitFor() != 0)
            throw new IllegalStateException("stubs/parse/start.sh failed, see target/parse-start.log and target/parse-server.log");
        parseStarted = true;
        // Without a pid file no hook is added, and the server keeps running when the JVM ends.
        if (pid.exists()) {
            long id = Long.parseLong(new String(java.nio.file.Files.readAllBytes(pid.toPath())).trim());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(id).ifPresent(ProcessHandle::destroy)));
        }
    }
}
