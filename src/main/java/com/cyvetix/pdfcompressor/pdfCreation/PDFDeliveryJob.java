package com.cyvetix.pdfcompressor.pdfCreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Delivery runs on a background thread; returning false lets the scheduler treat the job as
 * complete without waiting for the thread.
 */
public class PDFDeliveryJob extends JobService {
    PdfDeliveryHandler deliveryHandler;
    public PDFDeliveryJob() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        PdfDeliveryRunnable runnable = new PdfDeliveryRunnable(this, params);
        Thread bgThread = new Thread(runnable);
        bgThread.start();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
