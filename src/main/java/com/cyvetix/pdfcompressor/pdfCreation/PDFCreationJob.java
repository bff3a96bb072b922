/*
 * Schedules and runs a PDF creation job through JobScheduler. scheduleJob packs quality, page size
 * and a one-file flag into a PersistableBundle via buildExtras. When the job starts, onStartJob
 * hands its params to PdfCreationRunnable on a new thread, and readExtras turns the same three
 * ints back into the fields.
 */
package com.cyvetix.pdfcompressor.pdfCreation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Runs PDF creation on its own thread; returning true keeps the job running until the thread calls
 * jobFinished with the params it was handed.
 */
public class PDFCreationJob extends JobService {
    PdfCreationHandler creationHandler;
    int quality;
    int size;
    boolean asOneFile;

    public PDFCreationJob() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        PdfCreationRunnable runnable = new PdfCreationRunnable(this, params);
        Thread bgThread = new Thread(runnable);
        bgThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    public static PersistableBundle buildExtras(int toQuality, int pageSize, int isOneFile) {
        PersistableBundle bundle = new PersistableBundle();

        bundle.putInt("pdfcreation_quality", toQuality);
        bundle.putInt("pdfcreation_size", pageSize);
        bundle.putInt("pdfcreation_asonefile", isOneFile);
        return bundle;
    }

    public void readExtras(JobParameters parameters) {
        quality = parameters.getExtras().getInt("pdfcreation_quality");
        size = parameters.getExtras().getInt("pdfcreation_size");
        // Any nonzero flag means one file; only 0 gives false.
        if (parameters.getExtras().getInt("pdfcreation_asonefile") == 0) {
            asOneFile = false;
        } else {
            asOneFile = true;
        }
    }

    public static void scheduleJob(Context context, int toQuality, int pageSize, int isOneFile) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // The job id is fixed at 3, so scheduling again replaces a pending job with that id. The
        // job needs no network and runs between 500 ms and 1 s after scheduling.
        JobInfo jobInfo = new JobInfo.Builder(3, new ComponentName(context, PDFCreationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500L)
                .setOverrideDeadline(1000L)
                .setExtras(buildExtras(toQuality, pageSize, isOneFile))
                .build();
        if (scheduler != null) scheduler.schedule(jobInfo);
    }


}
