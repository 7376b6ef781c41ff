package com.synotor.sdk.inner.logs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.URLS;
import com.synotor.sdk.inner.global.http.IVolleyBackgroundResponse;
import com.synotor.sdk.inner.global.http.VolleyRequest;
import timber.log.Timber;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class which is responsible
 * for gathering the logs which were collected
 * by the user application, and uploading them to
 * the configured server.
 * It reports the result through UploadingUpdates.
 */
public class LogUploadHandler {

    /**
     * Logcat tag for job scheduling messages.
     */
    public static final String KEY_JOB_SCHEDULER = "SYNOTOR_JOB_SCHEDULER";

    /**
     * Weak references keep this handler from holding the context or receiver alive; callbacks are
     * skipped once the receiver is gone.
     */
    private final WeakReference<Context> mContext;
    private final WeakReference<UploadingUpdates> mUploadingUpdates;
    /**
     * Uploads start only when the stored count reaches this; with 9 or fewer, onNotEnoughLogs is
     * called and nothing is sent.
     */
    protected static final int MIN_LOGS_SIZE_NEEDED = 10;
    private AtomicInteger mUniqueId;
    private final LogPref mLogPref;
    @Inject
    SynoTorConfig mConfig;
    @Inject
    RequestQueue mRequestQueue;

    // api >= 21 -> run job by JobScheduler objects
    // api  < 21 -> run job by AsyncTask
    public static void newInstance(final Context context) {
        // SDK_INT above KITKAT_WATCH (20) means API 21 or later, where JobScheduler is available.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Log.d(KEY_JOB_SCHEDULER, "newInstance() JobScheduler called");
            final JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 10: scheduling again with the same id replaces the pending job.
            JobInfo.Builder builder = new JobInfo.Builder(
                    10, // job code
                    new ComponentName(context.getPackageName(),
                                      LogJobService.class.getName()));

            // Extras, work duration.
            builder.setOverrideDeadline(TimeUnit.MINUTES.toMillis(1));
            // Waits for any network, but the one-minute override deadline runs the job even if
            // that constraint is not met.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false); // doesn't have to be charge.
            builder.setRequiresDeviceIdle(false);// device doesn't has to be in Idle mode

            // Schedule job
            int result = jobScheduler.schedule(builder.build());
            // schedule() returns a positive value on success and 0 on failure.
            if (result <= 0) { // didn't successfully scheduled job
                Timber.e("newInstance() of LogJobService couldn't build.");
            }
            builder.build();
        } else { // run by AsyncTask
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {

                    // Below API 21 the upload runs directly and its outcome is dropped, since
                    // every callback is empty.
                    new LogUploadHandler(context, new UploadingUpdates() {
                        @Override
                        public void onNotEnoughLogs() {
                        }

                        @Override
                        public void onUploadingFailed() {
                        }

                        @Override
                        public void onFinishedSuccessfully() {
                        }
                    });
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Callers run this off the main thread, from an AsyncTask or a job service.
     */
    @WorkerThread
    public LogUploadHandler(final Context context, UploadingUpdates receiver) {
        // Must come before updateLogs(), which uses the injected mConfig and mRequestQueue.
        SynoTor.getInstance().getSynoTorComponent().inject(this);
        // Holds the application context so an activity passed in is not retained.
        mContext = new WeakReference<>(context.getApplicationContext());
        mUploadingUpdates = new WeakReference<>(receiver);
        mLogPref = new LogPref(context);
        // All work starts in the constructor: creating the object uploads or reports why not.
        updateLogs();
    }

    @WorkerThread
    private void updateLogs() {
        int sizeOfLogs = mLogPref.getSize();
        if (sizeOfLogs >= MIN_LOGS_SIZE_NEEDED) { // there are enough logs in "LOGZ" to send
            Object value;
            String json;
            StringBuilder dataToSend = new StringBuilder();
            final Map<String, ?> logs = mLogPref.getLogs();
            // Each entry becomes one JSON line with OS, app and device fields added; lines are
            // joined by newline and sent as plain text.
            for (Map.Entry<String, ?> entry : logs.entrySet()) {
                if ((value = entry.getValue()) instanceof String) {

                    json = (String) entry.getValue();

                    try {
                        JSONObject  src = new JSONObject(json),
                                    osVersion = new JSONObject();

                        osVersion.put("name", "android");

                        src.put("os", osVersion);
                        src.put("app", "mobile");
                        src.put("SDKVersionCode", 6);
                        src.put("deviceVersionCode", Build.VERSION.SDK_INT);
                        src.put("deviceModel", Build.MODEL);
                        src.put("appName", mContext.get().getPackageName());

                        dataToSend.append(src.toString());
                        dataToSend.append("\n");
                    } catch (JSONException jsonParseError) {

                        // A malformed entry is removed from storage and skipped; the remaining
                        // entries still upload.
                        Timber.e("doInBackground() json parsing error.\nerror message: %s\nvalue: %s", jsonParseError.getMessage(), json);
                        // remove the malformed entry from LOGZ.
                        mLogPref.getPrefLogs().edit().remove(entry.getKey()).apply();
                    }

                } else { // value.getClass() != String
                    // A non-String value aborts the whole upload and reports failure; nothing is
                    // sent.
                    showNotification(false, sizeOfLogs, "LogJobService.class value from pref isn\'t String");
                    Timber.e("doInBackground() value from pref isn\'t String. value found: %s ", value);

                    // invoke the relevant callback, indicating about the failure
                    if (mUploadingUpdates.get() != null) {
                        mUploadingUpdates.get().onUploadingFailed();
                    }
                    return;
                }
            }

            try {

                // Every Java platform supports UTF-8, so the catch below is not expected to run.
                byte[] data = dataToSend.toString().getBytes("UTF-8");
                request(data, logs.keySet());

            } catch (UnsupportedEncodingException encodingError) {

                // show notification of failure
                showNotification(false, sizeOfLogs, "UnsupportedEncodingException: " + encodingError.getMessage());

                Timber.e("getBody() UnsupportedEncodingException error: %s", encodingError.getMessage());

                // invoke the relevant callback, indicating about the failure
                if (mUploadingUpdates.get() != null) {
                    mUploadingUpdates.get().onUploadingFailed();
                }
            }

        } else {
            // show notification that there aren't enough logs
            showNotification(false, sizeOfLogs, "less then 10 logs.");
            // invoke the relevant callback, indicating that there aren't enough logs to upload.
            if (mUploadingUpdates.get() != null) {
                mUploadingUpdates.get().onNotEnoughLogs();
            }
        }
    }

    private void request(final byte[] data, final Set<String> sentKeys) {

        VolleyRequest request = new VolleyRequest(
                Request.Method.POST,
                Request.Priority.NORMAL,
                URLS.buildEventLogUrl(mConfig),

                new IVolleyBackgroundResponse<String>() {
                    @Override
                    public void onResponseBackgroundThread(final String response) {

                        // Size is read before removeLogs() lowers it.
                        showNotification(true, mLogPref.getSize(), "");
                        // Runs on a background thread, which the synchronous commits in
                        // removeLogs() require. On success the sent entries are removed and the
                        // count keeps the ones stored since.
                        mLogPref.removeLogs(sentKeys);

                        // invoke the relevant callback, indicating about the success
                        if (mUploadingUpdates.get() != null) {
                            mUploadingUpdates.get().onFinishedSuccessfully();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // show notification of failure with details
                        showNotification(false, mLogPref.getSize(), "VolleyError: " + volleyError.getMessage());

                        Timber.e("onErrorResponse() volley error: %s", volleyError.getMessage());

                        // invoke the relevant callback, indicating about the failure
                        if (mUploadingUpdates.get() != null) {
                            mUploadingUpdates.get().onUploadingFailed();
                        }
                    }
                }
        ) {

            @Override
            public byte[] getBody() {
                // The newline-separated JSON lines built in updateLogs().
                return data;
            }

            @Override
            public String getBodyContentType() {
                return "text/plain";
            }
        };

        // send the request by using volley's queue
        mRequestQueue.add(request);
    }

    private void showNotification(boolean success, int sizeOfLogs, String msgData) {
    }

    /**
     * One of these is called for each upload attempt while the receiver is still reachable.
     */
    public interface UploadingUpdates {

        void onNotEnoughLogs();

        void onUploadingFailed();

        void onFinishedSuccessfully();
    }
}
