package com.cyvetix.pdfcompressor.pdfCreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Delivery runs on a background thread; returning true keeps the job running until the thread calls
 * jobFinished with the params it was handed.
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
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
