/*
 * Background WorkManager task that runs FileDownloader's downloadFiles with the application
 * context and reports success once that call returns, so the worker never asks WorkManager for a
 * retry.
 */
package com.cyvetix.pdfcompressor.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.work.jobs.tasks.FileDownloader;

public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        FileDownloader fileDownloader = new FileDownloader(getApplicationContext());
        fileDownloader.downloadFiles();

        return Result.success();
    }
}
