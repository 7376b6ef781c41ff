/*
 * Stand-in for the phone's push service (the GCM/C2DM client of Google's services, a host that is
 * not here). Installed as the service that handles com.google.android.c2dm.intent.REGISTER, it
 * answers a registration with a REGISTRATION intent carrying a new registration_id to the asking
 * app's push receiver; send(id, message) hands a server's message to the app registered under that
 * id as a RECEIVE intent with the "message" extra, as the push service delivers it.
 */
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushService extends Service {
    public static final String PACKAGE = "com.google.android.gsf";
    private static final Map<String, String> APPS = new ConcurrentHashMap<String, String>();
    private static Context phone;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent app = intent == null ? null : (PendingIntent) intent.getParcelableExtra("app");
        // Only REGISTER is answered: the sender extra is not read, no error extra is ever sent
        // back, and an UNREGISTER intent gets no reply, whereas the real push service answers it
        // with a REGISTRATION intent carrying unregistered.
        if (app != null && "com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
            phone = getApplicationContext();
            String id = UUID.randomUUID().toString();
            APPS.put(id, app.getCreatorPackage());
            deliver(app.getCreatorPackage(), new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Delivers a server's message to the app registered under the id; false when the id is unknown. */
    public static boolean send(String registrationId, String message) {
        String app = registrationId == null ? null : APPS.get(registrationId);
        if (app != null)
            deliver(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        return app != null;
    }

    private static void deliver(String app, Intent intent) {
        phone.sendBroadcast(intent.setPackage(app).addCategory(app));
    }
}
