package com.synotor.sdk.inner.logs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.RequestQueue;

import javax.inject.Inject;

/**
 * JobScheduler exists from API 21; LogUploadHandler schedules this service only on API 21 and
 * above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LogJobService extends JobService implements LogUploadHandler.UploadingUpdates{

    private JobParameters mJobParameters;
    @Inject
    RequestQueue mRequestQueue;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mJobParameters = jobParameters;
        // use of AsyncTask class in order to avoid exception of
        // accessing network on the main thread

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {

                // The handler does all its work in its constructor and reports through this
                // service's callbacks, which call jobFinished.
                new LogUploadHandler(LogJobService.this, LogJobService.this);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true; // true -> still have any more work to do
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a job stopped by the system is not rescheduled.
        return false;
    }

    @Override
    public void onNotEnoughLogs() {
        // finishing the work (didn't complete it successfully)
        jobFinished(mJobParameters, false);
    }

    @Override
    public void onUploadingFailed() {
        // reschedule the job
        jobFinished(mJobParameters, true);
    }

    @Override
    public void onFinishedSuccessfully() {
        // finishing the work (complete it successfully)
        jobFinished(mJobParameters, false);
    }
}
