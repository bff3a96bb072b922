package com.cyvetix.pdfcompressor.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;

/**
 * Runs each poll on a fresh background thread; returning false from onStartJob tells the scheduler
 * the job is already finished, so it holds no wakelock for the thread.
 */
public class OnePollJob extends JobService {
    int pollCount = 0;
    ArrayList<String> pendingItems = new ArrayList<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        PollRunnable runnable = new PollRunnable(this, params);
        Thread pollThread = new Thread(runnable);
        pollThread.start();
        return false;
    }



    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


}
