package com.cyvetix.pdfcompressor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads every converted file waiting in the downloading list into the Documents folder.
 */
public class DownloadFileService extends IntentService {
    private static final String TAG = "ConversionApp";

    public DownloadFileService() {
        super(TAG);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("DownloadFileService started");
        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);

        ArrayList<FileItem> fileItems = persistantStorage.loadFileItemsDownloading();
        for (FileItem fileItem : fileItems) {
            persistantStorage.deleteFileItemDownloading(fileItem);

            // an item cancelled or removed from the list is not downloaded
            FileItem listed = Utils.findFileItemByJobIdInArray(fileItem.getJobID(), persistantStorage.loadFileItems());
            if (listed == null || listed.getFileStatus() == FileItem.CANCELED)
                continue;

            File directory = SoapHelper.getDocumentsStorageDir(this);
            File file = directory == null ? null : new File(directory, fileItem.getFilenameNew());
            if (file != null && soapHelper.downloadFile(fileItem.getUrl(), file)) {
                if (file.length() < fileItem.getFileSize()) {
                    fileItem.setFileUri(file.getPath());
                    fileItem.setFileSize(file.length());
                    fileItem.setFileStatus(FileItem.READY);
                } else {
                    file.delete();
                    fileItem.setFileStatus(FileItem.ALREADY_COMPRESSED);
                }
            } else {
                fileItem.setFileStatus(FileItem.DOWNLOAD_FAILED);
            }
            persistantStorage.updateFileItem(fileItem);
            persistantStorage.storeFileInProcess(false);
            sendBroadcast(new Intent(PollService.ACTION_REFRESH_UI), PollService.PERM_PRIVATE);
        }
    }
}
