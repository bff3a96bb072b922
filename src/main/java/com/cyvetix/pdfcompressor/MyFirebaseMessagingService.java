/*
 * Handles conversion-result push messages by matching the message's taskId to a stored FileItem
 * and moving that item on to downloading or to failed. On SUCCEED it derives the output name,
 * records the URL and timing, moves the item from the processing store to the downloading store,
 * broadcasts a UI refresh and starts DownloadFileService. On FAILED, or when storage permission or
 * a usable output name is missing, it marks the item FAILED, clears the in-process flag and hands
 * a notification to an ordered broadcast. Each outcome is logged as an analytics event, split by
 * whether the user is subscribed.
 */
package com.cyvetix.pdfcompressor;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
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
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "ConversionApp";

	/**
	 * Only data messages with at least one key are handled; their values are read by key.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		if (remoteMessage.getData().size() > 0)
		{
			getDataFromMessage(remoteMessage.getData());
		}
	}

	/**
	 * Runs on the thread Firebase delivers messages on, not the main thread. A status other than
	 * SUCCEED or FAILED, or a taskId that matches no stored item, leaves everything unchanged.
	 */
	private void getDataFromMessage(Map<String, String> messageData)
	{
		// Initialises Fabric with the Crashlytics kit, which bundles Answers, before any Answers
		// event below is logged.
		Fabric.with(this, new Crashlytics());
		String pushMessageResult = "";
		String pushMessageStatus = "";
		String pushMessageTaskId = "";
		int conversionJobIndex = 0;
		FileItem conversionJob = null;
		PersistantStorage persistantStorage = null;
		ArrayList<FileItem> items = null;
		persistantStorage = new PersistantStorage(MyFirebaseMessagingService.this);

		// The payload carries the keys result (the download URL), status and taskId.
		pushMessageResult = messageData.get("result");
		// A missing key yields null. A null status matches neither branch, and a null taskId
		// matches no item.
		pushMessageStatus = messageData.get("status");
		pushMessageTaskId = messageData.get("taskId");

		// The position of the matched item in this list later serves as the notification id.
		items = persistantStorage.loadFileItems();

		// The loop has no break, so if several items share the taskId the last one wins: matches
		// at indexes 2 and 5 give index 5.
		for (int index = 0; index < items.size(); index++)
		{
			// Items without a taskId are skipped before equals is called on it.
			if(items.get(index).getTaskId() != null)
				if (items.get(index).getTaskId().equals(pushMessageTaskId))
				{
					conversionJobIndex = index;
					conversionJob = items.get(index);
				}
		}

		if (conversionJob != null)
		{
			if ("SUCCEED".equals(pushMessageStatus))
			{
				Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));
				// On API 23 and later, success needs the storage permission to be granted,
				// otherwise the job fails. Below 23 the final else branch runs the same success
				// steps without a check.
				if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
					int perm = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
					if(perm == PackageManager.PERMISSION_GRANTED){
						//update with new data after conversion
						String newFileName = conversionJob.getFilename().substring(0, conversionJob.getFilename().lastIndexOf('.'));
						String downloadUrl = pushMessageResult;

						// The name up to the last dot gets a .pdf suffix, so "report.v2.docx"
						// becomes "report.v2.pdf". The filename must contain a dot, because
						// lastIndexOf returns -1 otherwise and substring(0, -1) throws.
						newFileName = newFileName + ".pdf";

						// A null result from the collision check goes to the else branch, which
						// reports storage as not available.
						newFileName = Utils.checkForNameCollision(newFileName, MyFirebaseMessagingService.this);
						if (newFileName != null)
						{
							conversionJob.setFilenameNew(newFileName);
							conversionJob.setUrl(downloadUrl);
							conversionJob.setFileStatus(FileItem.DOWNLOADING);
							long conversionEndedAt = System.currentTimeMillis();

							// Reads the stored conversion start time from a freshly loaded list by
							// job ID. If no item matches, no duration is logged and the download
							// start time stays unset.
							FileItem fileItem = Utils.findFileItemByJobIdInArray(conversionJob.getJobID(), persistantStorage.loadFileItems());
							if (fileItem != null)
							{
								if (persistantStorage.loadSubscribed() == true)
								{
									// Paid users are logged in whole seconds and free users in
									// whole minutes, by integer division: 150000 ms gives 150 sec
									// or 2 min.
									Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", ((conversionEndedAt - fileItem.getConversionStartedAt()) / 1000)));
									conversionJob.setDownloadStartedAt(System.currentTimeMillis());
								}
								else
								{
									Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", ((conversionEndedAt - fileItem.getConversionStartedAt()) / 60000)));
									conversionJob.setDownloadStartedAt(System.currentTimeMillis());
								}
							}
							// The item is saved with its new status, name and URL first, and then
							// removed from the processing store and inserted into the downloading
							// store from the same updated object.
							persistantStorage.updateFileItem(conversionJob);

							persistantStorage.deleteFileItemProcessing(conversionJob);
							persistantStorage.insertFileItemDownloading(conversionJob);
							// Only receivers that hold the PRIVATE permission get this broadcast.
							// The download service is started only after the item has been stored
							// with status DOWNLOADING and its URL.
							sendBroadcast(new Intent("com.cyvetix.pdfcompressor.ACTION_REFRESH_UI"), Manifest.permission.PRIVATE);
							startService(DownloadFileService.newIntent(MyFirebaseMessagingService.this));
						}
						else{
							// A Toast has to be shown from the main thread, so it is posted to a
							// Handler on the main looper.
							Handler handler = new Handler(getMainLooper());
							handler.post(new Runnable(){
								public void run(){
									Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
								}
							});

							// launch MainActivity
							Intent clickIntent = new Intent(this,MainActivity.class);
							// Request code 0 with FLAG_UPDATE_CURRENT means these notifications
							// share one PendingIntent, which is updated in place.
							PendingIntent pending = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							// The item's list index is the notification id, so a later
							// notification for the same index replaces this one.
							showBackgroundNotification(conversionJobIndex,
							                                   new NotificationCompat.Builder(this)
									                                   .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
									                                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
									                                   .setSmallIcon(R.drawable.notification_icon)
									                                   .setContentTitle(getString(R.string.storage_not_available))
									                                   .setContentText(conversionJob.getFilename() + " " + getString(R.string.failed_to_convert))
									                                   .setContentIntent(pending)
									                                   .setAutoCancel(true)
									                                   .build());
							// The failure is persisted and the in-process flag is cleared before
							// the analytics calls, which log the reason and the user tier as
							// separate events.
							conversionJob.setFileStatus(FileItem.FAILED);
							persistantStorage.updateFileItem(conversionJob);
							persistantStorage.storeFileInProcess(false);
							Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
							if (persistantStorage.loadSubscribed() == true)
							{
								Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
							}
							else
							{
								Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
							}
						}

					}else{
						// Permission-denied path: it takes the same failure steps as the
						// name-collision path, but the title says the conversion failed and the
						// logged reason is "Storage permission".
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
							}
						});
						// launch MainActivity
						Intent clickIntent = new Intent(this,MainActivity.class);
						PendingIntent pending = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						showBackgroundNotification(conversionJobIndex,
						                                   new NotificationCompat.Builder(this)
								                                   .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
								                                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								                                   .setSmallIcon(R.drawable.notification_icon)
								                                   .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
								                                   .setContentText(conversionJob.getFilename() + " " + getString(R.string.failed_to_convert))
								                                   .setContentIntent(pending)
								                                   .setAutoCancel(true)
								                                   .build());
						conversionJob.setFileStatus(FileItem.FAILED);
						persistantStorage.updateFileItem(conversionJob);
						persistantStorage.storeFileInProcess(false);
						Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
						if (persistantStorage.loadSubscribed() == true)
						{
							Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
						}
						else
						{
							Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
						}
					}
				} else {
					//update with new data after conversion
					String newFileName = conversionJob.getFilename().substring(0, conversionJob.getFilename().lastIndexOf('.'));
					// Below API 23: these are the same steps as the permission-granted path above,
					// with no permission check.
					String downloadUrl = pushMessageResult;

					newFileName = newFileName + ".pdf";

					newFileName = Utils.checkForNameCollision(newFileName, MyFirebaseMessagingService.this);
					if (newFileName != null)
					{
						conversionJob.setFilenameNew(newFileName);
						conversionJob.setUrl(downloadUrl);
						conversionJob.setFileStatus(FileItem.DOWNLOADING);
						long conversionEndedAt = System.currentTimeMillis();

						// As above, when no item matches the job ID, the timing log and the
						// download start time are skipped.
						FileItem fileItem = Utils.findFileItemByJobIdInArray(conversionJob.getJobID(), persistantStorage.loadFileItems());
						if (fileItem != null)
						{
							if (persistantStorage.loadSubscribed() == true)
							{
								Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", ((conversionEndedAt - fileItem.getConversionStartedAt()) / 1000)));
								conversionJob.setDownloadStartedAt(System.currentTimeMillis());
							}
							else
							{
								Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", ((conversionEndedAt - fileItem.getConversionStartedAt()) / 60000)));
								conversionJob.setDownloadStartedAt(System.currentTimeMillis());
							}
						}
						persistantStorage.updateFileItem(conversionJob);

						persistantStorage.deleteFileItemProcessing(conversionJob);
						persistantStorage.insertFileItemDownloading(conversionJob);
						sendBroadcast(new Intent("com.cyvetix.pdfcompressor.ACTION_REFRESH_UI"), Manifest.permission.PRIVATE);
						startService(DownloadFileService.newIntent(MyFirebaseMessagingService.this));
					}
					else{
						// A null output name below API 23 ends in the same storage-not-available
						// failure as on newer versions.
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
							}
						});

						// launch MainActivity
						Intent clickIntent = new Intent(this,MainActivity.class);
						PendingIntent pending = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						showBackgroundNotification(conversionJobIndex,
						                                   new NotificationCompat.Builder(this)
								                                   .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
								                                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								                                   .setSmallIcon(R.drawable.notification_icon)
								                                   .setContentTitle(getString(R.string.storage_not_available))
								                                   .setContentText(conversionJob.getFilename() + " " + getString(R.string.failed_to_convert))
								                                   .setContentIntent(pending)
								                                   .setAutoCancel(true)
								                                   .build());
						conversionJob.setFileStatus(FileItem.FAILED);
						persistantStorage.updateFileItem(conversionJob);
						persistantStorage.storeFileInProcess(false);
						Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
						if (persistantStorage.loadSubscribed() == true)
						{
							Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
						}
						else
						{
							Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
						}
					}
				}
			}
			else if ("FAILED".equals(pushMessageStatus))
			{

				// launch MainActivity
				Intent clickIntent = new Intent(this,MainActivity.class);
				// Server-side failure: no output name or URL is set, and the item is simply marked
				// FAILED.
				PendingIntent pending = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				showBackgroundNotification(conversionJobIndex,
				                                   new NotificationCompat.Builder(this)
						                                   .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
						                                   .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
						                                   .setSmallIcon(R.drawable.notification_icon)
						                                   .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
						                                   .setContentText(conversionJob.getFilename() + " " + getString(R.string.failed_to_convert))
						                                   .setContentIntent(pending)
						                                   .setAutoCancel(true)
						                                   .build());
				conversionJob.setFileStatus(FileItem.FAILED);
				persistantStorage.updateFileItem(conversionJob);
				persistantStorage.storeFileInProcess(false);
				// Logged with reason "Compress". The extra "Server output" event below is sent
				// only on this branch, matching the "Success" event logged at the start of the
				// SUCCEED branch.
				Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Compress"));
				if (persistantStorage.loadSubscribed() == true)
				{
					Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
				}
				else
				{
					Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
				}
				Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));
			}
		}
	}

	/**
	 * Sends the notification as an extra of an ordered broadcast instead of posting it directly,
	 * so a receiver earlier in the order can suppress it.
	 */
	void showBackgroundNotification(int requestCode, Notification notification)
	{
		Intent intent = new Intent("com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION");
		intent.putExtra("REQUEST_CODE", requestCode);
		intent.putExtra("NOTIFICATION", notification);
		intent.putExtra("intent_status", "failed");
		// The broadcast is limited to PRIVATE permission holders and starts with result code
		// RESULT_OK. NetworkNotificationReceiver posts the notification, with REQUEST_CODE as its
		// id, only if the result is still RESULT_OK when it runs.
		sendOrderedBroadcast(intent, Manifest.permission.PRIVATE, null, null, Activity.RESULT_OK, null, null);
	}
}
