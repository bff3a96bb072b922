package com.cyvetix.pdfcompressor.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;

/**
 * Runs each poll on a fresh background thread; returning true from onStartJob keeps the job and
 * its wakelock until the thread calls jobFinished with the params it was handed.
 */
public class OnePollJob extends JobService {
    int pollCount = 0;
    ArrayList<String> pendingItems = new ArrayList<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        PollRunnable runnable = new PollRunnable(this, params);
        Thread pollThread = new Thread(runnable);
        pollThread.start();
        return true;
    }



    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


}
