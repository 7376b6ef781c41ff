/*
 * Handles push-messaging callbacks. Registration results and errors are rebroadcast as
 * DISPLAY_MESSAGE intents for receivers elsewhere. Each incoming message posts a status-bar
 * notification with its text and is also passed to MessageWatcherService, which shows it in a
 * dialog over the last registered screen.
 */
package com.zenrozo.ntaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrozo.ntaxi.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errId) {
        Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
        // Receivers tell an error from a registration by the boolean error extra; the registration
        // broadcast carries only the token extra.
        intent.putExtra("error", true);
        intent.putExtra("errId", errId);
        sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {

    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("token", regId);
        sendBroadcast(intent);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Notification notification = new Notification(R.drawable.ic_launcher, intent.getStringExtra("message"), System.currentTimeMillis());
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager  nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The notification id is always 0, so each new message replaces the previous notification
        // instead of stacking.
        nm.notify(0,notification);

        // A failure while starting MessageWatcherService is swallowed, so the notification posted
        // above still stands.
        try{
            //show message
            Intent showMessage=new Intent(GCMIntentService.this,MessageWatcherService.class);
            showMessage.putExtra("message",intent.getStringExtra("message"));
            startService(showMessage);
        }catch (Exception e){}

    }

}
