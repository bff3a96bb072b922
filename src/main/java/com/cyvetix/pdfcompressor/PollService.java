/*
 * Polls the conversion server for each file item stored as processing, and moves each item on
 * according to the status returned. onHandleIntent runs on the IntentService worker thread, one
 * intent at a time. It loads the processing list from PersistantStorage and asks
 * SoapHelper.getStatusTask about each item's task. A SUCCEED status gives the item a free output
 * file name, moves it from the processing list to the downloading list, broadcasts
 * ACTION_REFRESH_UI and starts DownloadFileService. FAILED, a failed status request, a conversion
 * running too long, or no usable file name marks the item FAILED and raises a failure notification
 * through an ordered broadcast limited to PERM_PRIVATE. Without a network, the only possible
 * action is a connection-required notification, guarded by a stored flag.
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
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class PollService extends IntentService
{
    /**
     * Receiver permission passed with every broadcast this service sends, so only components
     * holding it receive the notification and UI-refresh broadcasts.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.pdfcompressor.PRIVATE";
    /**
     * Actions of the three broadcasts sent below: failure notifications, the offline notification,
     * and the UI refresh sent after a file moves to downloading.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.pdfcompressor.ACTION_SHOW_NETWORK_NOTIFICATION";
    public static final String ACTION_REFRESH_UI = "com.cyvetix.pdfcompressor.ACTION_REFRESH_UI";
    /**
     * Minutes a conversion may stay PROCESSING or REQUESTED before it is treated as stuck and
     * failed. Both tiers use 179, so an item started 180 minutes ago fails, while one started 178
     * minutes ago keeps waiting.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;
    private static final String TAG         = "ConversionApp";
    /**
     * Fixed, unlike the failure notifications, which use the loop index as their request code.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;  //request code of the network notification

    /**
     * Job id read from the INTENT_ID extra of the intent being handled. It is only overwritten
     * when the intent has extras; otherwise it keeps the value from an earlier intent handled by
     * this instance, or null. It decides whether the offline notification concerns a tracked job,
     * and it is copied into the poll intent built for alarm cancellation.
     */
    private String mJobIdIntent;

    public PollService()
    {
        // TAG becomes the name of the IntentService worker thread.
        super(TAG);
        // With redelivery, the system restarts the service with the same intent if the process
        // dies before onHandleIntent returns, so a poll request is not lost.
        setIntentRedelivery(true);
    }

    /**
     * Explicit intent for this service; onHandleIntent reads an optional INTENT_ID extra from it.
     */
    public static Intent newIntent(Context context)
    {
        return new Intent(context, PollService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Fabric is initialised at the start of every handled intent, before the Crashlytics and
        // Answers calls below that depend on it.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");
        // Both helpers are created fresh for each intent; apart from mJobIdIntent, nothing is kept
        // on the instance between runs.
        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);

        // The subscription flag is only logged here; each later check reads it again from storage.
        if (persistantStorage.loadSubscribed())
            Crashlytics.log("Paying user");
        else
            Crashlytics.log("Free user");

        // A missing INTENT_ID extra sets the field to null, while a null intent or one without
        // extras leaves it unchanged.
        if (intent != null && intent.getExtras() != null)
            mJobIdIntent = (String)intent.getExtras().get("INTENT_ID");

        //load FileItem from persistant storage
        int i, j;
        // Only items in the processing list are polled; items already downloading or finished are
        // not touched here.
        ArrayList<FileItem> fileItemArrayList = persistantStorage.loadFileItemsProcessing();
        boolean currentFileitemDeleted = false;

        // Without a connection, no status is requested at all and control goes to the offline
        // branch at the end.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext()))
        {
            // Items are handled one by one in list order. The index i also serves as the request
            // code of any failure notification for that item, so two items failing in the same run
            // get different codes.
            for (i = 0; i < fileItemArrayList.size(); i++)
            {
                //check with getting task status from server
                ArrayList<String> soapResponse = soapHelper.getStatusTask(fileItemArrayList.get(i).getTaskId(), fileItemArrayList.get(i).getIP());

                // Defaults for the parsed response. With a one-element response, taskId stays
                // empty and is later stored as the item's URL as an empty string.
                String taskId = "";
                String result = "";

                // A null response from getStatusTask is treated as a final failure of this item,
                // not as something to retry on the next poll.
                if (soapResponse == null)  //getStatusTask failed
                {
                    Intent activityIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //notification is sent as ordered broadcast instead of posting it directly
                    Notification notification = new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    showBackgroundNotification(i, notification);

                    // FAILED is set on the in-memory item before updateFileItem so the stored
                    // record carries it. The item then leaves the processing list and the
                    // in-process flag is cleared. The same four steps close every failure path
                    // below.
                    fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                    persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                    persistantStorage.updateFileItem(fileItemArrayList.get(i));
                    persistantStorage.storeFileInProcess(false);

                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "GetStatusTask error"));

                }
                else
                {
                    // For example, a response ["PROCESSING"] gives result PROCESSING and no task
                    // id, while ["abc", "SUCCEED"] gives taskId abc and result SUCCEED. Elements
                    // after the second are ignored.
                    if (soapResponse.size() == 1)
                        result = soapResponse.get(0);
                    else {
                        taskId = soapResponse.get(0);
                        result = soapResponse.get(1);
                    }

                    // The status is set on the in-memory item only; it reaches storage only on the
                    // paths that later call updateFileItem.
                    fileItemArrayList.get(i).setConversionStatus(result);

                    //check if FileItem with job_id deleted
                    ArrayList<FileItem> fileItemArrayListCheck = persistantStorage.loadFileItems();
                    // Reset for each item so the result for the previous item does not carry over.
                    currentFileitemDeleted = false;
                    boolean currentFileitemFound = false;
                    // The full item list is reloaded for every polled item, so a cancellation or
                    // deletion made while this loop runs is seen for the items checked after it.
                    for (j = 0; j < fileItemArrayListCheck.size(); j++)
                    {
                        if (fileItemArrayList.get(i).getJobID().equals(fileItemArrayListCheck.get(j).getJobID()))
                        {
                            currentFileitemFound = true;

                            // A match with CANCELED status counts as deleted. The loop does not
                            // stop at the first match, so if several records share the job id, any
                            // one of them being CANCELED is enough.
                            if (fileItemArrayListCheck.get(j).getFileStatus() == FileItem.CANCELED)
                            {
                                currentFileitemDeleted = true;
                            }
                        }
                    }

                    // An item no longer present in the full list at all is handled the same way as
                    // a cancelled one.
                    if (!currentFileitemFound)
                        currentFileitemDeleted = true;

                    // A deleted or cancelled item is only removed from the processing list. There
                    // is no notification, no status change and no analytics event, whatever the
                    // server reported.
                    if (currentFileitemDeleted)
                    {
                        persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                    }
                    else
                    {
                        //in progress, check whether the conversion is stuck
                        if (result.equals("PROCESSING") || result.equals("REQUESTED")) {

                            // Elapsed time in whole minutes, truncated. For example, 10,799,000 ms
                            // since the start is 10,799 s and 179 min, which reaches the limit;
                            // 10,739,000 ms gives 178 min and does not.
                            long converisonStartedAtTimeInMinutes = (System.currentTimeMillis() - fileItemArrayList.get(i).getConversionStartedAt()) / 1000 / 60;

                            // Free users and subscribers are checked against separate threshold
                            // constants. The free check requires the stored subscription flag to
                            // be false and the second check requires it to be true, so at most one
                            // of them fires for an item.
                            if (!persistantStorage.loadSubscribed() && converisonStartedAtTimeInMinutes >= CONVERSION_STUCK_CHECK_TIME_FREE_USER)
                            {
                                Intent activityIntent = new Intent(this, MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                //notification is sent as ordered broadcast instead of posting it directly
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                        .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true)
                                        .build();

                                showBackgroundNotification(i, notification);

                                fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                                persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                persistantStorage.storeFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                if (persistantStorage.loadSubscribed())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                            }

                            if (persistantStorage.loadSubscribed())
                            {
                                // Same failure handling as the free-user branch, but with the
                                // paying-user threshold.
                                if (converisonStartedAtTimeInMinutes >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER)
                                {
                                    Intent activityIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    //notification is sent as ordered broadcast instead of posting it directly
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                            .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(i, notification);

                                    fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                    persistantStorage.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));

                                    if (persistantStorage.loadSubscribed())
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    else
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                }
                            }

                            // Rebuilds the poll intent for this service so the PendingIntent below
                            // matches one made for the same component. Extras play no part in
                            // PendingIntent matching; only the request code and the intent's
                            // action, data, type, class and categories do.
                            Intent pollIntent = new Intent(this, PollService.class);
                            pollIntent.putExtra("INTENT_ID", mJobIdIntent);

                            // The request code is the item's start time cast to int, which keeps
                            // the low 32 bits of the millisecond value, plus one. cancel only
                            // removes an alarm registered with a PendingIntent that has this same
                            // code. This runs on every PROCESSING or REQUESTED result, whether or
                            // not the stuck check above failed the item.
                            PendingIntent pendingIntent = PendingIntent.getService(this, (int)fileItemArrayList.get(i).getConversionStartedAt() + 1, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                            alarmManager.cancel(pendingIntent);

                        }
                        else if (result.equals("SUCCEED"))
                        {
                            // fileNameAvailable stays false on every path that fails the item,
                            // which keeps the download hand-off below from running.
                            boolean fileNameAvailable = false;
                            String fileNameWithoutExtension;
                            String fileName = null;

                            // Logged as soon as the server reports success, before the file name
                            // and storage checks, so a success logged here can still end in a
                            // failed item.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));

                            // From Android M on, WRITE_EXTERNAL_STORAGE is a runtime permission,
                            // so it is checked here. Without it, the item fails with the
                            // permission-denied toast and a generic failure notification.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED)
                                {
                                    // The output name keeps the input's base name and swaps its
                                    // extension for .pdf. For example, scan.final.jpg becomes
                                    // scan.final and then scan.final.pdf, since only the text
                                    // after the last dot is cut.
                                    fileNameWithoutExtension = fileItemArrayList.get(i).getFilename().substring(0, fileItemArrayList.get(i).getFilename().lastIndexOf('.'));
                                    // checkForNameCollision returns the name to write under, or
                                    // null, which is handled as storage not being available.
                                    fileName = Utils.checkForNameCollision(fileNameWithoutExtension + ".pdf", this);
                                    if (fileName != null)
                                    {
                                        fileNameAvailable = true;
                                    }
                                    else
                                    {
                                        fileNameAvailable = false;

                                        // IntentService runs onHandleIntent on a worker thread, so
                                        // the toast is posted to the main looper. The context is
                                        // captured in a final local for the anonymous Runnable.
                                        final Context contextFinal = this;
                                        Handler handler = new Handler(this.getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(contextFinal, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        // Unlike the generic failure notification, this one uses
                                        // the storage-not-available string as its title, while the
                                        // ticker still reads conversion failed.
                                        Intent activityIntent = new Intent(this, MainActivity.class);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        //notification is sent as ordered broadcast instead of posting it directly
                                        Notification notification = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        showBackgroundNotification(i, notification);

                                        fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                                        persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                        persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                        persistantStorage.storeFileInProcess(false);

                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));

                                        if (persistantStorage.loadSubscribed())
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        else
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                    }

                                } else
                                {
                                    // Permission missing: the same toast and failure steps as the
                                    // null-name case, but with the generic conversion-failed title
                                    // and the Storage permission reason in analytics.
                                    final Context contextFinal = this;
                                    Handler handler = new Handler(this.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(contextFinal, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent activityIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    //notification is sent as ordered broadcast instead of posting it directly
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                            .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(i, notification);

                                    fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                    persistantStorage.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));

                                    if (persistantStorage.loadSubscribed())
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    else
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));

                                }
                            } else  //No need to get permission on devices bellow Android version M
                            {
                                // Same name derivation and collision check as the Android M and
                                // later branch when the permission is granted.
                                fileNameWithoutExtension = fileItemArrayList.get(i).getFilename().substring(0, fileItemArrayList.get(i).getFilename().lastIndexOf('.'));
                                fileName = Utils.checkForNameCollision(fileNameWithoutExtension + ".pdf", this);
                                if (fileName != null)
                                {
                                    fileNameAvailable = true;
                                }
                                else
                                {
                                    fileNameAvailable = false;

                                    final Context contextFinal = this;
                                    Handler handler = new Handler(this.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(contextFinal, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent activityIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    //notification is sent as ordered broadcast instead of posting it directly
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                            .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.storage_not_available))
                                            .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(i, notification);

                                    fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                                    persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                    persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                    persistantStorage.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));

                                    if (persistantStorage.loadSubscribed())
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    else
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                }

                            }



                            if (fileNameAvailable)
                            {
                                // The chosen output name and the first response element are stored
                                // on the item, which is switched to DOWNLOADING.
                                fileItemArrayList.get(i).setFilenameNew(fileName);
                                fileItemArrayList.get(i).setUrl(taskId);
                                fileItemArrayList.get(i).setFileStatus(FileItem.DOWNLOADING);
                                // Holds the time at which success was observed; subtracting the
                                // stored start time gives the conversion duration logged below.
                                long conversionStartedAt = System.currentTimeMillis();

                                // The start time comes from the record in the full list, not from
                                // the processing copy. When no record with this job id exists, the
                                // duration is not logged and the download start time is not set.
                                FileItem fileItem = Utils.findFileItemByJobIdInArray(fileItemArrayList.get(i).getJobID(), persistantStorage.loadFileItems());
                                if (fileItem != null)
                                {
                                    if (persistantStorage.loadSubscribed())
                                    {
                                        // Subscribers get the duration in whole seconds and free
                                        // users in whole minutes. For example, 150,000 ms logs 150
                                        // for a subscriber and 2 for a free user.
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time paid (sec)", (conversionStartedAt - fileItem.getConversionStartedAt()) / 1000));

                                        fileItemArrayList.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                    }
                                    else
                                    {
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time free (min)", (conversionStartedAt - fileItem.getConversionStartedAt()) / 1000 / 60));  //milliseconds dived by 1000 = seconds and again by 60 = minutes

                                        fileItemArrayList.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                    }
                                }

                                // Storage order: the main record is updated, then the item moves
                                // from the processing list to the downloading list. All of this
                                // happens before the UI refresh broadcast and the
                                // DownloadFileService start below.
                                persistantStorage.updateFileItem(fileItemArrayList.get(i));
                                persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                                persistantStorage.insertFileItemDownloading(fileItemArrayList.get(i));

                                Crashlytics.log("PollService converted file:" + fileItemArrayList.get(i).getFilename());

                                //send broadcast to update UI
                                Intent intentShowUi = new Intent(ACTION_REFRESH_UI);
                                // Only receivers holding PERM_PRIVATE get the refresh.
                                sendBroadcast(intentShowUi, PERM_PRIVATE);

                                //Start DownloadFileService
                                Intent intentStartDowload = DownloadFileService.newIntent(this);
                                // Called once per succeeded item in this run. Calling startService
                                // on a service that is already running delivers another start
                                // request to it rather than creating a second instance.
                                startService(intentStartDowload);
                            }
                        }
                        else if (result.equals("FAILED")) //conversion failed
                        {
                            // A FAILED status from the server fails the item with the generic
                            // notification. Any other status string matches none of the branches,
                            // which leaves the item in the processing list for a later poll.
                            Intent activityIntent = new Intent(this, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            //notification is sent as ordered broadcast instead of posting it directly
                            Notification notification = new NotificationCompat.Builder(this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(fileItemArrayList.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .build();

                            showBackgroundNotification(i, notification);

                            fileItemArrayList.get(i).setFileStatus(FileItem.FAILED);
                            persistantStorage.deleteFileItemProcessing(fileItemArrayList.get(i));
                            persistantStorage.updateFileItem(fileItemArrayList.get(i));
                            persistantStorage.storeFileInProcess(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion"));

                            // Besides the failure reason, the server-side failure is logged as its
                            // own event, matching the Server output Success event on the SUCCEED
                            // path.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Fail"));

                            if (persistantStorage.loadSubscribed())
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            else
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                        }
                    }
                }
            }
        } else
        {
            // Offline: nothing is polled or failed, and at most a notification asking for a
            // connection is shown.
            if (fileItemArrayList.size() > 0)
            {
                boolean currentFileitemFound = false;
                for (i = 0; i < fileItemArrayList.size(); i++)
                {
                    // The notification only concerns the job named by the triggering intent. An
                    // intent without that job id, or one whose job is no longer processing, shows
                    // nothing.
                    if (mJobIdIntent != null && mJobIdIntent.equals(fileItemArrayList.get(i).getJobID()))
                        currentFileitemFound = true;
                }

                // The stored flag stops this notification from repeating across runs; this service
                // only ever sets the flag to true.
                if (currentFileitemFound && !persistantStorage.loadNetworkNotificationShown())         //dont show same notification again
                {

                    Intent activityIntent = new Intent(this, MainActivity.class);
                    // Every activity PendingIntent here uses request code 0 and the same target.
                    // With FLAG_UPDATE_CURRENT they share one PendingIntent, whose extras,
                    // including this NETWORK_NOTIFICATION extra, are replaced by whichever is
                    // created last.
                    activityIntent.putExtra("NETWORK_NOTIFICATION", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //notification is sent as ordered broadcast instead of posting it directly
                    Notification notification = new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(com.cyvetix.pdfcompressor.R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    // Uses the fixed request code 11 rather than an item index, and the separate
                    // network action.
                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);

                    persistantStorage.storeNetowrkNotificationShown(true);
                }
            }

        }
    }


    /**
     * Wraps the notification and its request code in an ordered ACTION_SHOW_NOTIFICATION
     * broadcast. intent_status is always failed because every caller passes a failure
     * notification. RESULT_OK is the initial result code the first receiver sees, and each
     * receiver may change it before the next one runs.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same as showBackgroundNotification, but with the network action and no intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

}
