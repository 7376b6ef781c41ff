package com.zenrozo.ntaxi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrozo.ntaxi.util.dialog.BaseDialog;

public final class MessageWatcherService extends Service {
    /**
     * Set by every controller's onCreate and by FollowOrderActivity each time it comes to the
     * front; dialogs appear on the last of them.
     */
    public static Context registredContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a failed show is ignored so the service keeps running.
        try {
            this.show(intent.getStringExtra("message"));
        }catch (Exception e){}
        return super.onStartCommand(intent, flags, startId);
    }

    private void show(String message) throws Exception {
        //show message
        final BaseDialog dialog = new BaseDialog(registredContext, R.drawable.ic_refresh, R.string.driver_message, message, R.string.dialog_ok_button, R.raw.horn);
        // OK only closes the dialog. No other action follows.
        dialog.setPositive(new BaseDialog.OnPositive() {
            @Override
            public void choice() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
