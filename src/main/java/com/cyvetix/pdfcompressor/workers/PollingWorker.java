/*
 * Polls the remote conversion service for every stored job, records each job's outcome in a
 * JobStateStore, and tells WorkManager to retry while any job is still in progress. Jobs of type
 * PDF_COMPRESS are checked one at a time with fetchStatus, which yields a status and possibly an
 * output path. Other jobs are refreshed in bulk with fetchStatuses and then read through
 * getConversionState. The store is loaded with the same list, and every mark or isFinished call
 * refers to a job by its position in that list, so the order from getJobs must not change during a
 * pass.
 */
package com.cyvetix.pdfcompressor.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.work.jobs.tasks.JobStateStore;
import core.work.jobs.remote.ConversionStatusFetcher;

import com.cyvetix.pdfcompressor.model.ConversionJob;
import com.cyvetix.pdfcompressor.model.JobRepository;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;

public class PollingWorker extends Worker {

    private int validCount = 0;
    private ArrayList<String> outputPaths = new ArrayList<>();

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Becomes true when any job is still pending, and decides between retry and success at the
        // end.
        boolean hasProgress = false;

        Context context = getApplicationContext();
        Fabric.with(context, new Crashlytics());

        JobRepository repository = new JobRepository(context);
        ConversionStatusFetcher statusFetcher = new ConversionStatusFetcher(context);
        JobStateStore stateStore = new JobStateStore(context);

        ArrayList<ConversionJob> allJobs = repository.getJobs();
        // Must run before the loop, because isFinished and the mark calls index into this list by
        // position i.
        stateStore.setJobs(allJobs);

        if (allJobs.size() > 0) {
            for (int i = 0; i < allJobs.size(); i++) {
                if (allJobs.get(i).getJobType().equals("PDF_COMPRESS")) {
                    outputPaths = statusFetcher.fetchStatus(allJobs.get(i).getJobId(), allJobs.get(i).getJobKey());
                    String status;
                    String path;
                    // The result holds either just the status or the path followed by the status
                    if (outputPaths != null && outputPaths.size() > 0) {
                        if (outputPaths.size() == 1) {
                            status = outputPaths.get(0);
                            path = "";
                        } else {
                            status = outputPaths.get(1);
                            path = outputPaths.get(0);
                        }
                    } else {
                        status = "";
                        path = "";
                    }

                    // Already-finished jobs are skipped only after fetchStatus has run, so they
                    // still cost a request but keep their stored status and path.
                    if (stateStore.isFinished(i)) {
                        continue;
                    }

                    allJobs.get(i).setStatus(status);
                    allJobs.get(i).setOutputPath(path);

                    // An unrecognised or empty status leaves -1, which matches no case below, so
                    // the job is neither marked nor counted as pending.
                    int stateInd = -1;
                    switch (status) {
                        case "PROCESSING": {
                            stateInd = 0;
                            break;
                        }
                        case "REQUESTED": {
                            stateInd = 1;
                            break;
                        }
                        case "SUCCEED": {
                            stateInd = 2;
                            break;
                        }
                        case "FAILED": {
                            stateInd = 3;
                            break;
                        }
                    }

                    switch (stateInd) {
                        case 0:
                        case 1: {
                            Date nowDate = new Date(System.currentTimeMillis());
                            long diffDate = nowDate.getTime() - allJobs.get(i).getStartTime();
                            // This count is in minutes: 3 hours = 10800000 ms
                            // gives 10800 / 60 = 180, which passes the 179 limit.
                            long minutes = (diffDate / 1000) / 60;
                            if (minutes >= 179) {
                                stateStore.markTimedOut(i);
                            }
                            // Set even when the job was just marked timed out, so this pass still
                            // ends in a retry.
                            hasProgress = true;
                            break;
                        }
                        case 2: {
                            stateStore.markSucceeded(i);
                            break;
                        }
                        case 3: {
                            stateStore.markFailed(i);
                            break;
                        }
                    }
                } else {
                    // fetchStatuses refreshes the whole list and returns a count, and it is called
                    // again for each non-PDF_COMPRESS job in the loop.
                    validCount = statusFetcher.fetchStatuses(allJobs);

                    // The job is classified only when the count equals the list size; otherwise it
                    // is left untouched in this pass.
                    if (allJobs.size() == validCount) {
                        if (stateStore.isFinished(i)) {
                            continue;
                        }

                        String status = allJobs.get(i).getConversionState();
                        int stateInd = -1;

                        switch (status) {
                            case "RUNNING": {
                                stateInd = 0;
                                break;
                            }
                            // Both FULL and TRIAL count as success here, so index 1 means success
                            // in this switch, unlike index 2 in the PDF_COMPRESS branch.
                            case "FULL":
                            case "TRIAL": {
                                stateInd = 1;
                                break;
                            }
                            case "FAILED": {
                                stateInd = 2;
                                break;
                            }
                        }

                        switch (stateInd) {
                            case 0: {
                                Date nowDate = new Date(System.currentTimeMillis());
                                long diffDate = nowDate.getTime() - allJobs.get(i).getStartTime();
                                long minutes = (diffDate / 1000) / 60;
                                // Same 179-minute limit as the PDF_COMPRESS branch: a job started
                                // 180 minutes ago is marked timed out.
                                if (minutes >= 179) {
                                    stateStore.markTimedOut(i);
                                }
                                hasProgress = true;
                                break;
                            }
                            case 1: {
                                stateStore.markSucceeded(i);
                                break;
                            }
                            case 2: {
                                stateStore.markFailed(i);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Retry makes WorkManager run the worker again later with its backoff; success ends
        // polling, including when the job list is empty.
        return hasProgress ? Result.retry() : Result.success();
    }
}
