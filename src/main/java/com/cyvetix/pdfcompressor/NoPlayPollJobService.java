/*
 * Polls a remote conversion server for every file item stored as processing and moves each item on
 * according to the status the server reports. onStartJob hands the job parameters to a background
 * PollTask. PollTask loads the processing list from PersistantStorage and asks SoapHelper for each
 * item's status. It then drops canceled items, fails stuck or failed conversions, or queues
 * finished ones for DownloadFileService. Failure and offline notifications are not posted here but
 * wrapped in ordered broadcasts that require PERM_PRIVATE. The task ends the job with jobFinished,
 * asking for a reschedule only when there was no network.
 */
package com.cyvetix.pdfcompressor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Job entry point that keeps no per-file state of its own; all progress lives in
 * PersistantStorage, and the only field holds the latest PollTask. The annotation marks the class
 * as needing API 21, the level where JobScheduler and JobService exist.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService {
    private static final String TAG = "ConversionApp";
    /**
     * Action of the ordered broadcast built by showBackgroundNotification. The finished
     * Notification travels in the NOTIFICATION extra, so posting it is left to whichever receiver
     * holds PERM_PRIVATE.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION";
    /**
     * A separate action used only for the offline warning, so a receiver filtering on
     * ACTION_SHOW_NOTIFICATION does not get it.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Sent with no extras after an item moves to the downloading list, with PERM_PRIVATE as the
     * required receiver permission.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.pdfcompressor.ACTION_REFRESH_UI";
    /**
     * Minutes a subscribed user's item may stay PROCESSING or REQUESTED before it is failed as
     * stuck. It is compared with >= against elapsed time floored to whole minutes.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;
    /**
     * Free-tier limit, with the same 179 minutes as the paying one, so the subscription flag
     * changes only which 'Users' analytics event goes with the failure. Example: 178 min 59 s
     * floors to 178 and passes, while 179 min 0 s floors to 179 and fails.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;

    /**
     * Fixed REQUEST_CODE extra for the offline warning. Conversion failures use the loop index
     * instead, which starts at 0, so the value 11 can also appear as the failure code of the
     * twelfth processing item.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;
    /**
     * Permission a receiver must hold to get any broadcast sent here; it is passed as
     * receiverPermission to both sendOrderedBroadcast and sendBroadcast.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.pdfcompressor.PRIVATE";
    /**
     * Replaced on every onStartJob; a task from an earlier run is neither cancelled nor awaited.
     */
    PollTask mPollTask;


    /**
     * Returns true to tell JobScheduler the work continues on another thread. The job then stays
     * active, with its wakelock held, until PollTask calls jobFinished. Returning false would let
     * the system end the job while the poll is still running.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // AsyncTask.execute runs doInBackground on a background executor, so the network calls
        // below do not block the main thread that onStartJob is called on.
        mPollTask = new PollTask();
        mPollTask.execute(jobParameters);

        return true;
    }

    /**
     * Called when the system stops the job before jobFinished, for example when its constraints
     * stop holding; returning false asks for no reschedule. The PollTask is not cancelled here, so
     * it may keep running and call jobFinished later.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Wraps a ready-built notification in an ordered broadcast instead of posting it. Every caller
     * passes the loop index of the failing item, so several failures in one run carry distinct
     * codes, while each run restarts at 0. The intent_status extra is fixed to 'failed' for every
     * call.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        // Notification is Parcelable, which is what lets the whole built object ride along as an
        // intent extra.
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        // Ordered delivery runs receivers one after another by priority, each seeing the result
        // left by earlier ones. The starting code is Activity.RESULT_OK, and no result receiver,
        // handler, data or extras are supplied from this side.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same packaging as showBackgroundNotification, but under its own action and without the
     * intent_status extra. Only the offline branch calls it, with
     * NETWORK_NOTIFICATION_REQUEST_CODE.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Does the whole poll on a background thread. It takes the JobParameters only so it can end
     * the job, and reports nothing back through progress or result.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected Void doInBackground(JobParameters... params) {
            // Only the first parameter is used; onStartJob passes exactly one.
            JobParameters jobParam = params[0];
            // Initialises the crash-reporting kit for this context before any Crashlytics.log or
            // Answers call below. A job can start in a process where nothing else has done this
            // yet.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            ArrayList<String> statusTask;

            // One storage handle for the whole run. The main list is reloaded for every item, so
            // writes made while handling one item are visible when a later item is checked.
            final PersistantStorage persistantStorage = new PersistantStorage(NoPlayPollJobService.this);
            // Makes the per-item status request; the three result shapes are handled in the loop.
            SoapHelper soapHelper = new SoapHelper(NoPlayPollJobService.this);

            // Logs the tier once for crash context. Later branches call loadSubscribed again each
            // time rather than reusing this value.
            if (persistantStorage.loadSubscribed()) {
                Crashlytics.log("Paying user");
            } else {
                Crashlytics.log("Free user");
            }
            // Loaded once before the loop. The loop never adds to or removes from this list, only
            // changes storage, so each loaded item is visited exactly once. An empty list goes
            // straight to jobFinished with no reschedule.
            final ArrayList<FileItem> fileItemArrayListProcessing = persistantStorage.loadFileItemsProcessing();

            // The whole status loop depends on connectivity. When offline, no item is touched and
            // the job asks to be rescheduled instead.
            if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                ArrayList<FileItem> fileItemArrayListNew;

                //for all the elements in currently in processing fileList update status
                for (int i = 0; i < fileItemArrayListProcessing.size(); i++) {
                    // Result shapes: null is treated as a request failure, one element is the
                    // status alone, and two or more elements hold the download URL at index 0 and
                    // the status at index 1. Calls are made one after another, with each item's
                    // task id and getIP value.
                    statusTask = soapHelper.getStatusTask(fileItemArrayListProcessing.get(i).getTaskId(), fileItemArrayListProcessing.get(i).getIP());
                    // A null result fails the item at once, without the cancel check the other
                    // branches make. An item the user canceled or removed is still marked FAILED
                    // and passed to updateFileItem.
                    if (statusTask == null) {
                        //Notify error
                        final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);

                        // Every branch uses request code 0 with the same MainActivity intent, so
                        // they share one PendingIntent. FLAG_UPDATE_CURRENT replaces its extras,
                        // so all these notifications open the activity the same way.
                        final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Ticker and title both say the conversion failed, and the text names the
                        // source file; auto-cancel removes the notification once it is tapped.
                        Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true).build();
                        // Index i becomes the REQUEST_CODE; for example, the third processing item
                        // fails with code 2.
                        showBackgroundNotification(i, n);

                        //update file status
                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                        // Failure bookkeeping order used on every failure path: drop the item from
                        // the processing list, write it to the main list, then clear the
                        // in-process flag. FAILED is set on the in-memory item first, so
                        // updateFileItem stores that status.
                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                        persistantStorage.storeFileInProcess(false);

                        // Analytics only; it does not change stored state.
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "GetStatusTask error"));
                    } else if (statusTask.size() == 1) {
                        //only the status was returned
                        String status = statusTask.get(0);
                        // A status-only reply carries no URL, so a SUCCEED in this branch stores
                        // an empty string as the item's URL before it is queued for download.
                        String downloadURL = "";

                        // The server status is set only on the in-memory item; it reaches storage
                        // only on paths that later call updateFileItem or
                        // insertFileItemDownloading.
                        fileItemArrayListProcessing.get(i).setConversionStatus(statusTask.get(0));
                        // Decides whether the user dropped the item while it was converting by
                        // reloading the main list and searching it by job id. Example: an entry
                        // with the same job id and status CANCELED makes deleted true, and no
                        // entry with that id makes it true below as well. Only a match with any
                        // other status leaves the item to be processed.
                        boolean deleted = false;
                        boolean found = false;
                        fileItemArrayListNew = persistantStorage.loadFileItems();
                        // Scans the whole list without stopping at the first match, so with
                        // duplicate job ids any CANCELED copy marks the item deleted.
                        for (int p = 0; p < fileItemArrayListNew.size(); p++) {
                            if (fileItemArrayListProcessing.get(i).getJobID().equals(fileItemArrayListNew.get(p).getJobID())) {
                                found = true;
                                if (fileItemArrayListNew.get(p).getFileStatus() == FileItem.CANCELED) {
                                    deleted = true;
                                }
                            }
                        }
                        if (!found) {
                            deleted = true;
                        }
                        //don't process finished file
                        if (deleted) {
                            // Canceled or missing items are only dropped from the processing list.
                            // There is no notification and no analytics, and the in-process flag
                            // is left as it is.
                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                        } else {
                            // A status other than PROCESSING, REQUESTED, SUCCEED or FAILED falls
                            // through every branch. The item then stays in the processing list
                            // unchanged and is polled again on the next run.
                            if (status.equals("PROCESSING") || status.equals("REQUESTED")) {
                                // Check for max conversion time
                                long fileConversionTime = (System.currentTimeMillis() - fileItemArrayListProcessing.get(i).getConversionStartedAt()) / 1000;
                                fileConversionTime = fileConversionTime / 60;
                                // Free tier: the item is failed as stuck once the limit is
                                // reached. Below the limit nothing happens and the item stays in
                                // processing for the next poll.
                                if (!persistantStorage.loadSubscribed() && fileConversionTime >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                    final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                    final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true).build();
                                    // The stuck item's index is the broadcast's request code, as
                                    // on every failure path.
                                    showBackgroundNotification(i, n);
                                    // Same failure bookkeeping order as the null-result path:
                                    // in-memory status, processing removal, main-list write, flag
                                    // cleared.
                                    fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    // 'Conversion stuck' separates a time-out from a
                                    // server-reported failure in the analytics.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    // Re-reads the flag that the enclosing condition already found
                                    // false, and logs the 'Users' event matching the stored value
                                    // at this moment.
                                    if (persistantStorage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                                // Subscribed tier, written as a separate if rather than an else.
                                // The two blocks are exclusive only because both read the same
                                // stored flag, and each read goes back to storage.
                                if (persistantStorage.loadSubscribed() && fileConversionTime >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                    final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                    final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true).build();
                                    // Same notification and request-code scheme as the free-tier
                                    // block.
                                    showBackgroundNotification(i, n);

                                    //update file status
                                    fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    // Same reason string as the free tier; the tier shows up only
                                    // in the 'Users' event that follows.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (persistantStorage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            } else if (status.equals("SUCCEED")) {
                                // Logged as soon as the server reports success, before any local
                                // check that may still fail the item.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Success"));
                                // From API 23 the storage permission is a runtime grant and is
                                // checked here. On older versions it is granted at install, so the
                                // else branch skips the check and goes straight to the name step.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Any result other than PERMISSION_GRANTED takes the 'Storage
                                    // permission' failure path below.
                                    if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        // Strips the last extension of the source name so .pdf can
                                        // be appended; for example, 'report.v2.docx' gives
                                        // 'report.v2.pdf'. The name must contain a dot, because
                                        // lastIndexOf otherwise returns -1 and substring(0, -1)
                                        // throws.
                                        String filenameNE = fileItemArrayListProcessing.get(i).getFilename().substring(0, fileItemArrayListProcessing.get(i).getFilename().lastIndexOf('.'));
                                        // checkForNameCollision returns the name to save under, or
                                        // null. Null sends the item down the 'Storage not
                                        // available' failure path.
                                        String cname = Utils.checkForNameCollision(filenameNE + ".pdf", NoPlayPollJobService.this);
                                        if (null != cname) {
                                            // Readies the item for download with the new output
                                            // name, the URL (empty in this status-only branch) and
                                            // the CONVERTING status.
                                            fileItemArrayListProcessing.get(i).setFilenameNew(cname);
                                            fileItemArrayListProcessing.get(i).setUrl(downloadURL);
                                            fileItemArrayListProcessing.get(i).setFileStatus(FileItem.CONVERTING);
                                            // A single timestamp for the logged duration, so paid
                                            // and free figures are measured against the same
                                            // instant.
                                            long curtime = System.currentTimeMillis();
                                            // Looks the item up again in a freshly loaded main
                                            // list to read the start time stored there. If it is
                                            // not found, no timing is logged and the download
                                            // start time is not set.
                                            FileItem fileItemTmp = Utils.findFileItemByJobIdInArray(fileItemArrayListProcessing.get(i).getJobID(),
                                                    persistantStorage.loadFileItems());
                                            if (null != fileItemTmp) {
                                                if (persistantStorage.loadSubscribed()) {
                                                    // Paid conversions are reported in seconds and free
                                                    // ones in minutes. Example: a start 150,000 ms ago
                                                    // gives 150 for paid, and 2 for free because the
                                                    // minute division truncates.
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time paid (sec)", (curtime - fileItemTmp.getConversionStartedAt()) / 1000));
                                                    // Both tiers record the same download start time;
                                                    // only the logged unit differs.
                                                    fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                } else {
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time free (min)", (curtime - fileItemTmp.getConversionStartedAt()) / 60000));
                                                    fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                }
                                            }
                                            // Moves the item between storage lists in this order.
                                            // The new name, URL and status are written to the main
                                            // list first, then the item leaves processing and
                                            // joins the downloading list. The download service is
                                            // started only after all three writes.
                                            persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                            persistantStorage.insertFileItemDownloading(fileItemArrayListProcessing.get(i));
                                            // Breadcrumb for crash reports naming the source file
                                            // that finished converting.
                                            Crashlytics.log("PollService converted file:" + fileItemArrayListProcessing.get(i).getFilename());
                                            // Tells receivers holding PERM_PRIVATE to reload, sent
                                            // only after storage already holds the new state.
                                            sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                            // Started once per successful item, so several
                                            // successes in one run start the service several
                                            // times.
                                            startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                        } else {
                                            // Toast must be shown from a looper thread, and
                                            // doInBackground runs on a worker thread, so the toast
                                            // is posted to the main looper. On this name-failure
                                            // path the text is also the permission-denied string.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            // The title here is storage_not_available rather than
                                            // conversion_failed; the ticker still says the
                                            // conversion failed.
                                            final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                            final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pIntent)
                                                    .setAutoCancel(true).build();
                                            // Request code is the item index, as in every other
                                            // failure branch.
                                            showBackgroundNotification(i, n);

                                            //update file status
                                            fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                            // Same failure bookkeeping as above: the item leaves
                                            // processing and stays FAILED in the main list.
                                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                            persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                            persistantStorage.storeFileInProcess(false);
                                            // 'Storage not available' marks the name failure,
                                            // separate from 'Storage permission' below.
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                            }
                                        }
                                    } else {
                                        // Permission not granted: the toast runs on the main
                                        // looper, and the notification title joins the app name
                                        // with failed_to_convert.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true).build();
                                        // Broadcast with the item index as request code, the same
                                        // as the other failure paths.
                                        showBackgroundNotification(i, n);

                                        //update file status
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                        // Same bookkeeping order: processing removal, main-list
                                        // write, in-process flag cleared.
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.storeFileInProcess(false);
                                        // 'Storage permission' separates this cause from the name
                                        // failure in the analytics.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage permission"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else {
                                    // Pre-M path: the same name, move and download steps as the
                                    // permission-granted branch, without a permission check.
                                    String filenameNE = fileItemArrayListProcessing.get(i).getFilename().substring(0, fileItemArrayListProcessing.get(i).getFilename().lastIndexOf('.'));
                                    String cname = Utils.checkForNameCollision(filenameNE + ".pdf", NoPlayPollJobService.this);
                                    if (null != cname) {
                                        fileItemArrayListProcessing.get(i).setFilenameNew(cname);
                                        // Still the empty URL of the status-only branch.
                                        fileItemArrayListProcessing.get(i).setUrl(downloadURL);
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.CONVERTING);
                                        // Same timing lookup as the M+ branch; a missing main-list
                                        // entry skips both the log and the download start time.
                                        long curtime = System.currentTimeMillis();
                                        FileItem fileItemTmp = Utils.findFileItemByJobIdInArray(fileItemArrayListProcessing.get(i).getJobID(),
                                                persistantStorage.loadFileItems());
                                        if (null != fileItemTmp) {
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time paid (sec)", (curtime - fileItemTmp.getConversionStartedAt()) / 1000));
                                                fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time free (min)", (curtime - fileItemTmp.getConversionStartedAt()) / 60000));
                                                fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                        }
                                        // Same order as above: main-list write, processing
                                        // removal, downloading insert, then the refresh broadcast
                                        // and the service start.
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.insertFileItemDownloading(fileItemArrayListProcessing.get(i));
                                        Crashlytics.log("PollService converted file:" + fileItemArrayListProcessing.get(i).getFilename());
                                        // UI refresh is sent only after the storage writes.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        // One service start per successful item, as in the M+
                                        // branch.
                                        startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                    } else {
                                        // Name failure on pre-M: the same main-looper toast and
                                        // storage_not_available notification as the M+ branch.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true).build();
                                        showBackgroundNotification(i, n);

                                        //update file status
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                        // The item is failed with the usual three storage writes.
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.storeFileInProcess(false);
                                        // Logged under the same 'Storage not available' reason as
                                        // the M+ name failure.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                }
                            } else if (status.equals("FAILED")) {
                                // Server-side failure: the item is failed with the same
                                // bookkeeping. The analytics record both the reason 'Conversion'
                                // and a 'Server output' of Fail.
                                final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true).build();
                                // The failing item's index is the request code, as elsewhere.
                                showBackgroundNotification(i, n);

                                //update file status
                                fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                // Processing removal, main-list write with FAILED, then the
                                // in-process flag is cleared.
                                persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                persistantStorage.storeFileInProcess(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion"));
                                if (persistantStorage.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                                // Pairs with the 'Server output' Success event logged on SUCCEED,
                                // so the two events together count server outcomes.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Fail"));
                            }
                        }
                    } else {
                        //download URL and status were returned
                        String status = statusTask.get(1);
                        String downloadURL = statusTask.get(0);
                        // Set in memory only; it reaches storage only on paths that later write
                        // the item.
                        fileItemArrayListProcessing.get(i).setConversionStatus(statusTask.get(1));
                        boolean deleted = false;
                        boolean found = false;
                        // Same cancel check as the status-only branch: canceled or absent in the
                        // reloaded main list counts as deleted.
                        fileItemArrayListNew = persistantStorage.loadFileItems();
                        for (int p = 0; p < fileItemArrayListNew.size(); p++) {
                            if (fileItemArrayListProcessing.get(i).getJobID().equals(fileItemArrayListNew.get(p).getJobID())) {
                                found = true;
                                if (fileItemArrayListNew.get(p).getFileStatus() == FileItem.CANCELED) {
                                    deleted = true;
                                }
                            }
                        }
                        if (!found) {
                            deleted = true;
                        }
                        //don't process finished file
                        if (deleted) {
                            // Dropped without notification or analytics, as in the status-only
                            // branch.
                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));

                        } else {
                            // This branch repeats the status-only handling; the only difference is
                            // that SUCCEED stores the URL from the reply.
                            if (status.equals("PROCESSING") || status.equals("REQUESTED")) {
                                // Check for max conversion time
                                long fileConversionTime = (System.currentTimeMillis() - fileItemArrayListProcessing.get(i).getConversionStartedAt()) / 1000;
                                fileConversionTime = fileConversionTime / 60;
                                // Free tier, with the same >= check on whole minutes as above.
                                if (!persistantStorage.loadSubscribed() && fileConversionTime >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                    final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                    final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true).build();
                                    // Request code is the item's index in the processing list.
                                    showBackgroundNotification(i, n);

                                    //update file status
                                    fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                    // Failure writes in the usual order: processing removal,
                                    // main-list write, flag cleared.
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    // A time-out is logged as 'Conversion stuck', whether or not
                                    // the reply carried a URL.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (persistantStorage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                                // Subscribed tier; exclusive with the free block only through the
                                // shared stored flag.
                                if (persistantStorage.loadSubscribed() && fileConversionTime >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                    final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                    final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true).build();
                                    // Same notification scheme as the free-tier block.
                                    showBackgroundNotification(i, n);

                                    //update file status
                                    fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                    // The stuck item leaves processing and is written back as
                                    // FAILED.
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                    persistantStorage.storeFileInProcess(false);
                                    // The 'Users' event that follows records the tier of the stuck
                                    // conversion.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (persistantStorage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            } else if (status.equals("SUCCEED")) {
                                // Success is logged before the permission and name checks that may
                                // still fail the item.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Success"));
                                // Runtime permission check from API 23; older versions go straight
                                // to the name step in the else branch.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        // Example: 'scan.jpg' gives 'scan', and the collision
                                        // check is asked about 'scan.pdf'; a name without a dot
                                        // makes substring throw.
                                        String filenameNE = fileItemArrayListProcessing.get(i).getFilename().substring(0, fileItemArrayListProcessing.get(i).getFilename().lastIndexOf('.'));
                                        String cname = Utils.checkForNameCollision(filenameNE + ".pdf", NoPlayPollJobService.this);
                                        // A null name fails the item as 'Storage not available'.
                                        if (null != cname) {
                                            fileItemArrayListProcessing.get(i).setFilenameNew(cname);
                                            // Stores the URL from index 0 of the reply.
                                            fileItemArrayListProcessing.get(i).setUrl(downloadURL);
                                            fileItemArrayListProcessing.get(i).setFileStatus(FileItem.CONVERTING);
                                            long curtime = System.currentTimeMillis();
                                            // Start time is read from the main-list entry; when
                                            // none is found, timing and the download start are
                                            // skipped.
                                            FileItem fileItemTmp = Utils.findFileItemByJobIdInArray(fileItemArrayListProcessing.get(i).getJobID(),
                                                    persistantStorage.loadFileItems());
                                            if (null != fileItemTmp) {
                                                if (persistantStorage.loadSubscribed()) {
                                                    // Example: a start 45,600 ms ago logs 45 s for a
                                                    // subscribed user, while the free figure would be 0
                                                    // min after truncation.
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time paid (sec)", (curtime - fileItemTmp.getConversionStartedAt()) / 1000));
                                                    fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                } else {
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time free (min)", (curtime - fileItemTmp.getConversionStartedAt()) / 60000));
                                                    fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                }
                                            }
                                            // Main-list write, processing removal and downloading
                                            // insert, in that order, before the UI and the service
                                            // are told.
                                            persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                            persistantStorage.insertFileItemDownloading(fileItemArrayListProcessing.get(i));
                                            Crashlytics.log("PollService converted file:" + fileItemArrayListProcessing.get(i).getFilename());
                                            // Refresh is sent after storage holds the downloading
                                            // entry.
                                            sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                            // Started once per successful item in this run.
                                            startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                        } else {
                                            // Toast is posted to the main looper because this code
                                            // runs on the worker thread.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            // Name failure: storage_not_available title, with the
                                            // ticker still saying the conversion failed.
                                            final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                            final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pIntent)
                                                    .setAutoCancel(true).build();
                                            // Item index as request code.
                                            showBackgroundNotification(i, n);

                                            //update file status
                                            fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                            // Usual failure writes: processing removal, main-list
                                            // write, flag cleared.
                                            persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                            persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                            persistantStorage.storeFileInProcess(false);
                                            // Same reason string as the status-only name failure.
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                            }
                                        }
                                    } else {
                                        // Permission missing: main-looper toast, then a
                                        // notification titled with the app name and
                                        // failed_to_convert.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        // Same shared request-code-0 PendingIntent as every other
                                        // notification here.
                                        final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true).build();
                                        // Request code is the item index.
                                        showBackgroundNotification(i, n);

                                        //update file status
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                        // The item is failed and leaves processing.
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.storeFileInProcess(false);
                                        // 'Storage permission' keeps this cause apart from the
                                        // name failure.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage permission"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else {
                                    // Pre-M path of the URL branch: same steps without the
                                    // permission check.
                                    String filenameNE = fileItemArrayListProcessing.get(i).getFilename().substring(0, fileItemArrayListProcessing.get(i).getFilename().lastIndexOf('.'));
                                    String cname = Utils.checkForNameCollision(filenameNE + ".pdf", NoPlayPollJobService.this);
                                    // Null from the collision check takes the failure branch
                                    // below.
                                    if (null != cname) {
                                        fileItemArrayListProcessing.get(i).setFilenameNew(cname);
                                        // URL from the reply, as in the M+ branch.
                                        fileItemArrayListProcessing.get(i).setUrl(downloadURL);
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.CONVERTING);
                                        long curtime = System.currentTimeMillis();
                                        // Timing lookup against a freshly loaded main list.
                                        FileItem fileItemTmp = Utils.findFileItemByJobIdInArray(fileItemArrayListProcessing.get(i).getJobID(),
                                                persistantStorage.loadFileItems());
                                        // No main-list entry means no timing event and no download
                                        // start time.
                                        if (null != fileItemTmp) {
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time paid (sec)", (curtime - fileItemTmp.getConversionStartedAt()) / 1000));
                                                fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time free (min)", (curtime - fileItemTmp.getConversionStartedAt()) / 60000));
                                                fileItemArrayListProcessing.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                        }
                                        // Same three storage writes in the same order as the other
                                        // success paths.
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.insertFileItemDownloading(fileItemArrayListProcessing.get(i));
                                        // Crash breadcrumb naming the converted source file.
                                        Crashlytics.log("PollService converted file:" + fileItemArrayListProcessing.get(i).getFilename());
                                        // UI refresh after the writes.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        // One service start per successful item.
                                        startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                    } else {
                                        // Main-looper toast with the permission-denied text on
                                        // this name failure too.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        // Same MainActivity PendingIntent with request code 0.
                                        final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true).build();
                                        // Item index as request code.
                                        showBackgroundNotification(i, n);

                                        //update file status
                                        fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                        // Failure writes in the usual order.
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                        persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                        persistantStorage.storeFileInProcess(false);
                                        // Logged as 'Storage not available'.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                        if (persistantStorage.loadSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                }
                            } else if (status.equals("FAILED")) {
                                // Server-reported failure in the URL branch, handled like the
                                // status-only FAILED case.
                                final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(fileItemArrayListProcessing.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true).build();
                                // The failing item's index is the request code.
                                showBackgroundNotification(i, n);

                                //update file status
                                fileItemArrayListProcessing.get(i).setFileStatus(FileItem.FAILED);
                                // Processing removal, main-list write with FAILED, in-process flag
                                // cleared.
                                persistantStorage.deleteFileItemProcessing(fileItemArrayListProcessing.get(i));
                                persistantStorage.updateFileItem(fileItemArrayListProcessing.get(i));
                                persistantStorage.storeFileInProcess(false);
                                // Reason 'Conversion' marks a failure the server reported.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion"));
                                // Tier event read from storage at this point.
                                if (persistantStorage.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                                // Counts the server-side failure next to the SUCCEED events.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Fail"));
                            }
                        }
                    }
                }
                // Ends the job with needsReschedule false once every item has been visited, even
                // if some remain PROCESSING; the system does not retry this run.
                jobFinished(jobParam, false);
            } else {
                // Offline: the warning is shown only while the stored flag is false, and this
                // branch sets it true right after. Repeated offline runs therefore stay silent,
                // and nothing in this class clears the flag.
                if (!persistantStorage.loadNetworkNotificationShown()) {
                    final Intent activityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                    // Marks the launch as coming from the network warning. This PendingIntent
                    // shares request code 0 and the MainActivity target with the failure
                    // notifications, so FLAG_UPDATE_CURRENT also puts this extra on the intent
                    // behind any failure notification still showing.
                    activityIntent.putExtra("NETWORK_NOTIFICATION", true);
                    final PendingIntent pIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Ticker, title and text come from the connection strings; setTicker is
                    // applied twice with the same text, and the notification auto-cancels on tap.
                    Notification n = new NotificationCompat.Builder(NoPlayPollJobService.this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(getString(R.string.connection_required))
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(pIntent)
                            .setAutoCancel(true).build();
                    // Sent under its own action with the fixed request code 11.
                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, n);
                    // Stored after the broadcast is sent, so the next offline run does not repeat
                    // the warning even if no receiver posted it.
                    persistantStorage.storeNetowrkNotificationShown(true);

                }
                // needsReschedule true asks JobScheduler to run the job again later under its
                // backoff policy, so polling resumes after the outage.
                jobFinished(jobParam, true);
            }
            // Nothing is returned; all outcomes were written to storage or broadcast during the
            // run.
            return null;
        }
    }
}
