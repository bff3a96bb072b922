/*
 * Polls a remote conversion server for each file stored as processing and moves it to removed,
 * failed or downloading, depending on the status that comes back. Each run loads the processing
 * list from PersistantStorage and asks SoapHelper for each task's status by task id and IP. It
 * checks the item against the main file list and writes the outcome back to storage. Notifications
 * go out as ordered private broadcasts and analytics as Answers events, and a finished item is
 * handed to DownloadFileService. After a connected run the poll alarm is cancelled, and it is set
 * again only for a subscribed user whose single processing item is the stored slow conversion job.
 */
package com.cyvetix.pdfcompressor;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * As an IntentService, each delivered intent is handled in onHandleIntent on one worker thread,
 * one at a time, and the service stops itself once its queue is empty.
 */
public class NoPlayPollService extends IntentService {
    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "ConversionApp";

    /**
     * Action of the ordered broadcast sent by showBackgroundNotification, which carries the
     * notification and its request code as extras.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION";
    /**
     * Action used only by showNetworkNotification for the no-connection notice.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Broadcast once a converted file has been moved into the downloading list.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.pdfcompressor.ACTION_REFRESH_UI";
    /**
     * Permission a receiver must hold to get any broadcast this service sends.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.pdfcompressor.PRIVATE";

    /**
     * Fixed request code for the connection notice; failure notifications use the item's list
     * index instead, counting from 0.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * Minutes a PROCESSING or REQUESTED conversion may run before it is failed. Elapsed time is
     * compared in whole minutes, so 179 is reached at 10,740,000 ms.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;

    /**
     * Explicit intent for this service. The alarm code below rebuilds this same intent, so its
     * PendingIntent matches the one already registered with AlarmManager.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    public NoPlayPollService() {
        super(TAG);
        // With redelivery on, if the process dies while an intent is being handled, that intent is
        // delivered again when the service restarts.
        setIntentRedelivery(true);
    }

    /**
     * Does one full poll pass. All the state it changes lives in PersistantStorage, so each run
     * starts from whatever earlier runs and other components stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Fabric is set up at the start of every run, before any Crashlytics or Answers call
        // below.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("NoPlayPollService started");

        // Storage is read again at several points below, including the subscription flag, so
        // changes made while the loop runs can be seen partway through a pass.
        PersistantStorage preferences = new PersistantStorage(this);
        SoapHelper sh = new SoapHelper(this);

        if (preferences.loadSubscribed()) {
            Crashlytics.log("Paying user");
        } else {
            Crashlytics.log("Free user");
        }

        // Snapshot of the items awaiting conversion. Entries are changed in memory and are written
        // back only on branches that call updateFileItem or insertFileItemDownloading.
        ArrayList<FileItem> fileItems = preferences.loadFileItemsProcessing();

        // Check to see if we have network before running poll code
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

            // The index inx also serves as the request code of any notification for this item, so
            // items at the same position in different runs share a code.
            for (int inx=0; inx<fileItems.size(); inx++) {
                // Returns null when the status can't be read. Otherwise it returns one entry (the
                // status only) or at least two (the result URL, then the status).
                ArrayList<String> paramsTask = sh.getStatusTask(fileItems.get(inx).getTaskId(), fileItems.get(inx).getIP());
                // Stays empty unless the server returns a URL; only the SUCCEED branch stores it
                // on the item.
                String fileUrl = "";
                String strStatusTask = "";

                // A failed status request fails the item at once instead of leaving it for the
                // next poll.
                if (paramsTask == null) {

                    // Unable to check conversion status
                    int requestCode = inx;
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build());

                    // Update the FileItem
                    fileItems.get(inx).setFileStatus(FileItem.FAILED);
                    // The item is taken out of the processing list, and its FAILED status is
                    // written to the main file list.
                    preferences.deleteFileItemProcessing(fileItems.get(inx));
                    preferences.updateFileItem(fileItems.get(inx));

                    // No file in process
                    preferences.storeFileInProcess(false);

                    // Answers custom event
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "GetStatusTask error")
                    );

                    // Skips the list matching and the status checks, since both need a status
                    // string.
                    continue;

                } else if (paramsTask.size() == 1) {
                    // A single-entry reply holds the status only, so fileUrl stays empty.
                    strStatusTask = paramsTask.get(0);

                } else {
                    // For a reply such as [url, "SUCCEED"], index 0 is the download URL and index
                    // 1 is the status.
                    fileUrl = paramsTask.get(0);
                    strStatusTask = paramsTask.get(1);
                }

                // Let's update here the "conversionStatus" in the FileItemsProcessing list
                fileItems.get(inx).setConversionStatus(strStatusTask);

                // Check whether this FileItemProcessing is still present in the file list
                ArrayList<FileItem> fileItemsList = preferences.loadFileItems();

                // The main list is reloaded for each item. An item is dropped when no main-list
                // entry has its job id, or when any matching entry is CANCELED.
                boolean shouldDelete = false;
                boolean foundMatchingFileItem = false;

                // There is no break, so every entry with the same job id is checked, and one
                // CANCELED match is enough. Because equals is called on the processing item's job
                // id, that id must not be null.
                for (int i = 0; i < fileItemsList.size(); i++) {
                    if (fileItems.get(inx).getJobID().equals(fileItemsList.get(i).getJobID())){
                        foundMatchingFileItem = true;
                        if (fileItemsList.get(i).getFileStatus() == FileItem.CANCELED) {
                            shouldDelete = true;
                        }
                    }
                }
                // An item with no entry at all in the main list is dropped as well.
                if (!foundMatchingFileItem) {
                    shouldDelete = true;
                }

                // Dropping only removes the item from the processing list: no notification, no
                // status write, and no change to the in-process flag. A status other than FAILED,
                // PROCESSING, REQUESTED or SUCCEED matches no branch, so the item is kept and
                // polled again.
                if (shouldDelete) {
                    // This FileItemProcessing should be deleted since it was removed before
                    preferences.deleteFileItemProcessing(fileItems.get(inx));

                // Failed
                } else if (strStatusTask.equals("FAILED")) {

                    // Server-reported failure: handled the same way as an unreadable status, plus
                    // extra events for the server result and the user type.
                    int requestCode = inx;
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build());

                    // Update the FileItem
                    fileItems.get(inx).setFileStatus(FileItem.FAILED);
                    preferences.deleteFileItemProcessing(fileItems.get(inx));
                    preferences.updateFileItem(fileItems.get(inx));

                    // No file in process
                    preferences.storeFileInProcess(false);

                    // Answers custom event
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Conversion")
                    );

                    // Answers custom event
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Server output", "Fail")
                    );

                    // The subscription is read again here instead of reusing the value logged at
                    // the start of the run.
                    if (preferences.loadSubscribed()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Paying")
                        );
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Free")
                        );
                    }

                // Not done yet
                } else if (strStatusTask.equals("PROCESSING") || strStatusTask.equals("REQUESTED")) {

                    // Return file is not ready yet, let's check if conversion is stuck for some reason here

                    long diff = System.currentTimeMillis() - fileItems.get(inx).getConversionStartedAt();
                    // Elapsed time runs from the processing item's own start time, floored to
                    // minutes. For example, 10,799,999 ms gives 179 and the item fails, while
                    // 10,739,999 ms gives 178 and the item simply waits, with nothing written.
                    long diffMins = (diff /1000L) / 60L;

                    // For free users, we only allow conversions to take up to 3 hours before we give up
                    if (!preferences.loadSubscribed() && diffMins >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {

                        // Free-user limit reached: the item is failed, taken out of processing,
                        // and the in-process flag is cleared.
                        int requestCode = inx;
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build());

                        // Update the FileItem
                        fileItems.get(inx).setFileStatus(FileItem.FAILED);
                        preferences.deleteFileItemProcessing(fileItems.get(inx));
                        preferences.updateFileItem(fileItems.get(inx));

                        // No file in process
                        preferences.storeFileInProcess(false);

                        // Answers custom event
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Conversion stuck")
                        );

                        if (preferences.loadSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying")
                            );
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free")
                            );
                        }
                    }

                    // For subscribed users, we only allow conversions to take up to 3 hours before we give up
                    if (preferences.loadSubscribed() && diffMins >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {

                        // This test uses the opposite value of loadSubscribed from the block
                        // above. With both limits set to 179, free and paying users are failed at
                        // the same point.
                        int requestCode = inx;
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build());

                        // Update the FileItem
                        fileItems.get(inx).setFileStatus(FileItem.FAILED);
                        preferences.deleteFileItemProcessing(fileItems.get(inx));
                        preferences.updateFileItem(fileItems.get(inx));

                        // No file in process
                        preferences.storeFileInProcess(false);

                        // Answers custom event
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Conversion stuck")
                        );

                        if (preferences.loadSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying")
                            );
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free")
                            );
                        }
                    }


                // Successful
                } else if (strStatusTask.equals("SUCCEED")) {

                    // Answers custom event
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Server output", "Success")
                    );

                    // Starts false, so saving is skipped unless writing to external storage is
                    // allowed.
                    boolean gotStoragePermissionSaveFile = false;
                    // Before Android 6.0 this permission is granted at install time, so only newer
                    // versions need the runtime check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // onHandleIntent runs on a worker thread, so the Toast is posted to
                            // the main looper to be shown.
                            Handler mainHandler = new Handler(getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                }
                            });

                            // A denied permission fails the item the same way a server failure
                            // does, logged with its own failure reason.
                            int requestCode = inx;
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .build());

                            // Update the FileItem
                            fileItems.get(inx).setFileStatus(FileItem.FAILED);
                            preferences.deleteFileItemProcessing(fileItems.get(inx));
                            preferences.updateFileItem(fileItems.get(inx));

                            // No file in process
                            preferences.storeFileInProcess(false);

                            // Answers custom event
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Storage permission")
                            );

                            if (preferences.loadSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying")
                                );
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free")
                                );
                            }

                        } else {
                            gotStoragePermissionSaveFile = true;
                        }
                    } else {
                        gotStoragePermissionSaveFile = true;
                    }


                    if (gotStoragePermissionSaveFile) {

                        // Everything after the last dot is replaced with .pdf, so report.docx
                        // becomes report.pdf. checkForNameCollision then returns the name to use,
                        // and a null result is handled as storage not being available.
                        String fileName = Utils.checkForNameCollision(fileItems.get(inx).getFilename().substring(0, fileItems.get(inx).getFilename().lastIndexOf('.')) + ".pdf", this);

                        if (fileName != null) {
                            // The new name, the URL and the DOWNLOADING status are set on the
                            // in-memory item before it is stored below.
                            fileItems.get(inx).setFilenameNew(fileName);
                            fileItems.get(inx).setUrl(fileUrl);
                            fileItems.get(inx).setFileStatus(FileItem.DOWNLOADING);

                            // Analytics to check processing times
                            long currentTime = System.currentTimeMillis();
                            // The start time comes from the main-list entry found by job id, not
                            // from the processing copy.
                            FileItem file = Utils.findFileItemByJobIdInArray(fileItems.get(inx).getJobID(), preferences.loadFileItems());

                            // Analytics for conversion times
                            if (file != null) {
                                // Paid times are logged in seconds and free times in minutes, so
                                // 5,400,000 ms elapsed logs 5400 for paid or 90 for free. The
                                // download start time is set only when the main-list entry is
                                // found.
                                if (preferences.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time paid (sec)", (currentTime - file.getConversionStartedAt()) / 1000)
                                    );
                                    fileItems.get(inx).setDownloadStartedAt(System.currentTimeMillis());
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time free (min)", (currentTime - file.getConversionStartedAt()) / 1000 / 60)
                                    );
                                    fileItems.get(inx).setDownloadStartedAt(System.currentTimeMillis());
                                }
                            }

                            // The item is written to the main list, then moved from the processing
                            // list to the downloading list. All of this happens before the refresh
                            // broadcast and before the download service is started.
                            preferences.updateFileItem(fileItems.get(inx));
                            preferences.deleteFileItemProcessing(fileItems.get(inx));
                            preferences.insertFileItemDownloading(fileItems.get(inx));

                            Crashlytics.log("NoPlayPollService converted file:" + fileItems.get(inx).getFilename());

                            // Only receivers holding PERM_PRIVATE get this refresh broadcast.
                            Intent backgroundUIRefresh = new Intent(ACTION_REFRESH_UI);
                            sendBroadcast(backgroundUIRefresh, PERM_PRIVATE);

                            // Start the download service attempt
                            startService(DownloadFileService.newIntent(this));

                        } else {

                            // Display the PermissionDenied error
                            Handler mainHandler = new Handler(getMainLooper());
                            // The same main-thread Toast as the permission check, shown when no
                            // usable file name is returned.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                }
                            });

                            // Same failure path as above, but the notification title reads storage
                            // not available.
                            int requestCode = inx;
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            showBackgroundNotification(requestCode, new NotificationCompat.Builder(this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.storage_not_available))
                                    .setContentText(fileItems.get(inx).getFilename() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .build());

                            // Update the FileItem
                            fileItems.get(inx).setFileStatus(FileItem.FAILED);
                            preferences.deleteFileItemProcessing(fileItems.get(inx));
                            preferences.updateFileItem(fileItems.get(inx));

                            // No file in process
                            preferences.storeFileInProcess(false);

                            // Answers custom event
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Storage not available")
                            );

                            if (preferences.loadSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying")
                                );
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free")
                                );
                            }
                        }
                    }
                }
            }

            // Cancel the repeating alarm for the poll service
            PendingIntent pi = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
            // Cancelling works because the PendingIntent is rebuilt with the same service intent
            // and request code 0. The alarm is cancelled after every connected run, whatever
            // happened to each item.
            AlarmManager aliveAlarrm  = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            aliveAlarrm.cancel(pi);
            // Also cancels the PendingIntent itself, so the next getService call creates a new
            // one.
            pi.cancel();


        // No network connection
        } else {

            // Without a connection this branch leaves any poll alarm in place, and nothing in the
            // processing list is changed.
            if (fileItems.size() > 0) {
                // The stored shown flag makes the connection notice appear once; nothing in this
                // class clears it.
                if (!preferences.loadNetworkNotificationShown()) {
                    Intent networkIntent = new Intent(this, MainActivity.class);
                    // Marks the launch intent with NETWORK_NOTIFICATION set to true.
                    networkIntent.putExtra("NETWORK_NOTIFICATION", true);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, networkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build());

                    preferences.storeNetowrkNotificationShown(true);
                }
            }
        }

        // A subscribed user's single slow conversion keeps the poll scheduled
        ArrayList<FileItem> fl = preferences.loadFileItemsProcessing();
        // The alarm is set again only when the user is subscribed, exactly one item is still
        // processing, and its job id equals the stored slow conversion id. The null check keeps
        // equals from being called on a null id.
        if (preferences.loadSubscribed() && fl.size() == 1 &&
                preferences.loadSlowConversionJobId() != null &&
                preferences.loadSlowConversionJobId().equals(fl.get(0).getJobID())) {

            // Cancel the current alarm for the poll service before rescheduling it
            PendingIntent pi = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
            // Any alarm still set, for example one left by the no-connection path, is cancelled
            // before a new one is set, so only one schedule exists.
            AlarmManager aliveAlarrm  = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            aliveAlarrm.cancel(pi);
            pi.cancel();

            // If the main-list entry is missing, no new alarm is set, and this run leaves no poll
            // alarm at all.
            FileItem file = Utils.findFileItemByJobIdInArray(fl.get(0).getJobID(), preferences.loadFileItems());
            if (file != null) {
                // We have our file, lets get the time that it was started
                long timeStart = file.getConversionStartedAt();
                // Allows a one-hour window from the conversion start. A start 20 minutes ago gives
                // 3,600,000 − 1,200,000 = 2,400,000 ms, so the first poll comes 40 minutes from
                // now.
                long timeRemaining = 60*60*1000 - (System.currentTimeMillis() - timeStart);

                // At or past the hour, timeRemaining is zero or less, so nothing is set after the
                // cancel above.
                if (timeRemaining > 0) {
                    // Repeat the poll every 15 seconds, first run after timeRemaining
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    // Stores the time the alarm was set, not the time the conversion started.
                    preferences.storeTimeStart(System.currentTimeMillis());
                    // ELAPSED_REALTIME does not wake the device. Inexact repeating also lets the
                    // system shift and batch the 15,000 ms repeats.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + timeRemaining,
                            1000 * 15, pendingIntent);
                }
            }
        }

    }

    /**
     * Sends the notification as an ordered broadcast to holders of PERM_PRIVATE only. Receivers
     * get it in order, starting with result code RESULT_OK, and any of them can change that code.
     * Every caller in this class shows a failure, which is why intent_status is always "failed".
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent intent = new Intent(ACTION_SHOW_NOTIFICATION);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        sendOrderedBroadcast(intent, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Same kind of ordered broadcast for the connection notice, but on its own action and without
     * the intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent intent = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(intent, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }

}
