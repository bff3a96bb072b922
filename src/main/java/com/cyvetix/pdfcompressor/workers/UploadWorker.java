/*
 * WorkManager task that hands the upload to FileUploader, using the application context captured
 * at construction, and reports success once uploadFiles returns.
 */
package com.cyvetix.pdfcompressor.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.work.jobs.tasks.FileUploader;

public class UploadWorker extends Worker {

    private Context appContext;

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        appContext = getApplicationContext();
    }

    @NonNull
    @Override
    public Result doWork() {

        FileUploader fileUploader = new FileUploader(appContext);
        fileUploader.uploadFiles();

        return Result.success();
    }

    /**
     * Adds nothing to the base behaviour, so uploadFiles is not told to stop when WorkManager
     * stops the worker.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }
}
