/*
 * Receives push messages and, for those carrying a task id, applies the server's conversion
 * outcome to the matching stored job. onMessageReceived sorts each message: task messages go to
 * handleResult, and any other message triggers ConversionStatusFetcher.refreshStatus. handleResult
 * finds the job by task id in JobRepository. On success it copies the output to storage, records
 * it on the job, broadcasts a UI refresh and starts FileDownloader. On any failure it marks the
 * job, sends a failure notification through showFailureNotification and clears the converting
 * flag. Outcomes are also logged as Answers custom events.
 */
package com.cyvetix.pdfcompressor.messaging;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.cyvetix.pdfcompressor.R;
import com.cyvetix.pdfcompressor.model.AppDataStore;
import com.cyvetix.pdfcompressor.model.ConversionJob;
import com.cyvetix.pdfcompressor.model.ConversionUtils;
import com.cyvetix.pdfcompressor.model.JobRepository;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fabric.sdk.android.Fabric;

import lib.cloud.api.files.FileDownloader;
import lib.cloud.api.tasks.ConversionStatusFetcher;

import java.util.ArrayList;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * True when the text "taskId" appears anywhere in the map's string form, so a key or a value
     * containing it both count.
     */
    private boolean isTaskMessage(String msg) {
        if (msg.contains("taskId")) return true;
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The payload map's string form only decides the kind of message; its values are read by
        // key.
        String msg = remoteMessage.getData().toString();


        if (isTaskMessage(msg)) {
            handleResult(remoteMessage.getData());
        } else {
            ConversionStatusFetcher.refreshStatus();
        }

    }

    private void handleResult(Map<String, String> data) {
        // Fabric is initialised here, ahead of the Answers calls below.
        Fabric.with(this, new Crashlytics()); // init Fabric

        Intent uiIntent = new Intent("com.cyvetix.pdfcompressor.ACTION_REFRESH_UI");

        // The pending count is cleared before the lookup, so it is reset even when no stored job
        // matches or the status is neither SUCCEED nor FAILED.
        AppDataStore.getInstance(this).setPendingCount(0);

        // The payload carries the keys result, status and taskId.
        String resultVal = data.get("result");
        String statusVal = data.get("status");
        // A missing taskId key leaves taskVal null. equals(null) never matches, so no job is
        // touched past the reset.
        String taskVal = data.get("taskId");


        JobRepository jobRepository = new JobRepository(this);
        ArrayList<ConversionJob> jobs = jobRepository.getJobs();

        ConversionJob job = null;
        int jobIndex = 0;

        // Scans the whole list without stopping, so if several jobs share the task id the last one
        // wins. jobIndex is its position and later becomes the notification request code. Jobs
        // with a null task id are skipped.
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getTaskId() != null) {
                if (jobs.get(i).getTaskId().equals(taskVal)) {
                    job = jobs.get(i);
                    jobIndex = i;
                }
            }
        }

        if (job != null) {

            // Only SUCCEED and FAILED are acted on. Any other status leaves the job as it is.
            if ("SUCCEED".equals(statusVal)) {

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Server output", "Success"));

                // From API 23 (Marshmallow), storage write access is a runtime permission that
                // must be checked. Below that it is granted at install, so the else branch copies
                // without a check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        // The output path is the input path up to its last '.', plus the suffix
                        // for this job: /docs/report.pdf becomes /docs/report followed by that
                        // suffix. The input path must contain a '.', because lastIndexOf would
                        // return -1 and substring(0, -1) throws.
                        String path = job.getInputPath().substring(0, job.getInputPath().lastIndexOf('.'))
                                + ConversionStatusFetcher.getOutputSuffix(job);

                        // A null result from the copy is handled as storage being unavailable.
                        path = ConversionUtils.copyToStorage(path, this);
                        if (path != null) {
                            job.setOutputPath(path);
                            job.setResult(resultVal);
                            // Status 3 is written only on the copy-succeeded paths. Every failure
                            // path writes 5.
                            job.setStatus(3);
                            long endTime = System.currentTimeMillis();
                            // The parent is looked up in a freshly loaded list. Without a parent,
                            // no duration is logged and the end time stays unset.
                            ConversionJob parent = ConversionUtils.findJobById(job.getParentId(), jobRepository.getJobs());
                            if (parent != null) {
                                if (jobRepository.isPaidUser()) {
                                    // Paid users get seconds and free users get minutes, both by
                                    // integer division of the time since the parent's start. For
                                    // example, 125000 ms gives 125 sec or 2 min.
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time paid (sec)", (endTime - parent.getStartTime()) / 1000));
                                    job.setEndTime(System.currentTimeMillis());
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time free (min)", (endTime - parent.getStartTime()) / 60000));
                                    job.setEndTime(System.currentTimeMillis());
                                }

                            }

                            // The job is written through the repository before the broadcast, so
                            // the UI refresh goes out only after the update. Only receivers
                            // holding the PRIVATE permission get it.
                            jobRepository.updateJob(job);
                            jobRepository.saveJob(job);
                            jobRepository.refreshJob(job);
                            sendBroadcast(uiIntent, "com.cyvetix.pdfcompressor.PRIVATE");
                            FileDownloader downloader = new FileDownloader(this);
                            downloader.download();
                        } else {
                            // The notifier is posted to the main looper so it runs on the UI
                            // thread rather than on the thread delivering the message.
                            new Handler(getMainLooper()).post(new StorageUnavailableNotifier(this));
                            Notification notification = ConversionUtils.buildFailureNotification(this, job.getInputPath(),
                                    getString(R.string.failed_to_convert));
                            // jobIndex is the job's position in the list loaded above.
                            showFailureNotification(jobIndex, notification);
                            job.setStatus(5);
                            jobRepository.saveJob(job);
                            jobRepository.updateJob(job);
                            jobRepository.setConverting(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Storage not available"));

                            if (jobRepository.isPaidUser()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                            }
                        }
                    } else {
                        // When permission is denied, the job gets the same failure handling as a
                        // failed copy, but with a permission notifier and a different logged
                        // reason.
                        new Handler(getMainLooper()).post(new StoragePermissionNotifier(this));
                        Notification notification = ConversionUtils.buildFailureNotification(this, job.getInputPath(),
                                getString(R.string.failed_to_convert));
                        showFailureNotification(jobIndex, notification);

                        job.setStatus(5);
                        jobRepository.saveJob(job);
                        jobRepository.updateJob(job);
                        jobRepository.setConverting(false);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Storage permission"));

                        if (jobRepository.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                } else {


                    // On the pre-Marshmallow path, the steps match the permitted branch above,
                    // except that a failed copy posts the legacy notifier.
                    String path = job.getInputPath().substring(0, job.getInputPath().lastIndexOf('.'))
                            + ConversionStatusFetcher.getOutputSuffix(job);

                    path = ConversionUtils.copyToStorage(path, this);
                    if (path != null) {
                        job.setOutputPath(path);
                        job.setResult(resultVal);
                        job.setStatus(3);
                        long endTime = System.currentTimeMillis();
                        ConversionJob parent = ConversionUtils.findJobById(job.getParentId(), jobRepository.getJobs());
                        if (parent != null) {
                            if (jobRepository.isPaidUser()) {
                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                        .putCustomAttribute("Conversion time paid (sec)", (endTime - parent.getStartTime()) / 1000));
                                job.setEndTime(System.currentTimeMillis());
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                        .putCustomAttribute("Conversion time free (min)", (endTime - parent.getStartTime()) / 60000));
                                job.setEndTime(System.currentTimeMillis());
                            }

                        }

                        jobRepository.updateJob(job);
                        jobRepository.saveJob(job);
                        jobRepository.refreshJob(job);
                        sendBroadcast(uiIntent, "com.cyvetix.pdfcompressor.PRIVATE");
                        FileDownloader downloader = new FileDownloader(this);
                        downloader.download();
                    } else {
                        new Handler(getMainLooper()).post(new LegacyStorageUnavailableNotifier(this));
                        Notification notification = ConversionUtils.buildFailureNotification(this, job.getInputPath(),
                                getString(R.string.failed_to_convert));
                        showFailureNotification(jobIndex, notification);
                        job.setStatus(5);
                        jobRepository.saveJob(job);
                        jobRepository.updateJob(job);
                        jobRepository.setConverting(false);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Storage not available"));

                        if (jobRepository.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                }
            } else if ("FAILED".equals(statusVal)) {
                // A server-reported failure skips any copy. Besides the failure reason, a Server
                // output event of Fail is logged.
                Notification notification = ConversionUtils.buildFailureNotification(this, job.getInputPath(),
                        getString(R.string.failed_to_convert));
                showFailureNotification(jobIndex, notification);
                job.setStatus(5);
                jobRepository.saveJob(job);
                jobRepository.updateJob(job);
                jobRepository.setConverting(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Compress"));

                if (jobRepository.isPaidUser()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Users", "Paying"));
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Users", "Free"));
                }

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Server output", "Fail"));

            }
        }
    }

    /**
     * Sends the notification out as an ordered broadcast instead of showing it directly. Receivers
     * holding the PRIVATE permission handle it one at a time in priority order, starting from
     * RESULT_OK, and no final result receiver is given. The request code and notification travel
     * as extras, with intent_status set to failed.
     */
    void showFailureNotification(int requestCode, Notification notification) {

        Intent notificationIntent = new Intent("com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION");
        notificationIntent.putExtra("REQUEST_CODE", requestCode);
        notificationIntent.putExtra("NOTIFICATION", notification);
        notificationIntent.putExtra("intent_status", "failed");

        sendOrderedBroadcast(notificationIntent, "com.cyvetix.pdfcompressor.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }


}
