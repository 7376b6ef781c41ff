/*
 * Reports the user's position to the server every 30 seconds while the service runs. onCreate
 * queues sendPositionRunnable on the handler. Each run reads the position through MapUtil, packs
 * it into an intent and passes it to send, which builds a JSON body and calls the
 * sendClientPosition service. onDestroy removes the pending runnable, which ends the loop.
 */
package com.zenrozo.ntaxi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.map.MapUtil;

import org.json.JSONObject;

public class LocationService extends Service{

    /**
     * Interval between position reports in milliseconds; 30000 ms is 30 seconds.
     */
    private static final int DELAY=30000;

    private Handler locationHandler;
    /**
     * It reposts itself after every try, so a send that throws is tried again DELAY ms later.
     */
    private Runnable sendPositionRunnable=new Runnable() {
        public void run() {
            try {
                // send delayed position
                Intent serviceIntent = new Intent();
                double[] pos = MapUtil.getUserPosition(LocationService.this);
                serviceIntent.putExtra("latitude", pos[0]);
                serviceIntent.putExtra("longitude", pos[1]);
                send(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            locationHandler.postDelayed(this, DELAY);
        }
    };

    public LocationService(){
        // Handler() binds to the looper of the thread that constructs the service, so the runnable
        // executes there and not on the short-lived thread started in onCreate.
        locationHandler=new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Removing before posting leaves at most one pending copy of the loop, so reports
                // never double up.
                locationHandler.removeCallbacks(sendPositionRunnable);
                locationHandler.post(sendPositionRunnable);
                Log.i("[Location Service]", "Start Location Service");
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        locationHandler.removeCallbacks(sendPositionRunnable);
        Log.i("[Location Service]", "Stop Location Service");
        super.onDestroy();
    }

    private void send(Intent intent) throws Exception {

        double latitude=intent.getExtras().getDouble("latitude");
        double longitude=intent.getExtras().getDouble("longitude");

        JSONObject object=new JSONObject();
        object.put("lat",latitude);
        object.put("long",longitude);

        // A coordinate of exactly 0 counts as no fix. For example, (0, -46.6) is not sent, and
        // nothing goes out until both values are nonzero.
        if(latitude!=0 && longitude!=0) {
            ServiceConsumer serviceConsumer = new ServiceConsumer(LocationService.this, "sendClientPosition", object, new ServiceConsumer.OnServiceResponse() {

                @Override
                public void onResponse(String data) {
                }

                @Override
                public void onError(Exception e) {
                }
            });
            // The reply and any error are ignored, because the next tick sends a fresh position
            // anyway.
            serviceConsumer.consume(false);
        }
    }

}
