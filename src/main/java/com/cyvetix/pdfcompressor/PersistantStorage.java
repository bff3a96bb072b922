package com.cyvetix.pdfcompressor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The app's flags in SharedPreferences, and its FileItems in DatabaseHelper's four tables: the
 * main list and the uploading, processing and downloading queues.
 */
public class PersistantStorage {

    private static final String PREFS_NAME = "com.cyvetix.pdfcompressor.preferences";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_FILE_IN_PROCESS = "file_in_process";
    private static final String KEY_FILE_CANCELED = "file_canceled";
    private static final String KEY_NETWORK_NOTIFICATION_SHOWN = "network_notification_shown";
    private static final String KEY_SLOW_CONVERSION_JOB_ID = "slow_conversion_job_id";
    private static final String KEY_TIME_START = "time_start";
    private static final String KEY_MULTI_SELECT_ENABLED = "multi_select_enabled";
    private static final String KEY_ALL_CONVERSIONS_UNLOCKED = "all_conversions_unlocked";
    private static final String KEY_PDF_TO_WORD_UNLOCKED = "pdf_to_word_unlocked";

    private SharedPreferences mPreferences;
    private DatabaseHelper mDatabaseHelper;

    public PersistantStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    public boolean loadSubscribed() {
        return mPreferences.getBoolean(KEY_SUBSCRIBED, false);
    }

    public void storeSubscribed(boolean subscribed) {
        mPreferences.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    public boolean loadFileInProcess() {
        return mPreferences.getBoolean(KEY_FILE_IN_PROCESS, false);
    }

    public void storeFileInProcess(boolean fileInProcess) {
        mPreferences.edit().putBoolean(KEY_FILE_IN_PROCESS, fileInProcess).apply();
    }

    public boolean loadFileCanceled() {
        return mPreferences.getBoolean(KEY_FILE_CANCELED, false);
    }

    public void storeFileCanceled(boolean fileCanceled) {
        mPreferences.edit().putBoolean(KEY_FILE_CANCELED, fileCanceled).apply();
    }

    public boolean loadNetworkNotificationShown() {
        return mPreferences.getBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storeNetowrkNotificationShown(boolean shown) {
        mPreferences.edit().putBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, shown).apply();
    }

    public String loadSlowConversionJobId() {
        return mPreferences.getString(KEY_SLOW_CONVERSION_JOB_ID, null);
    }

    public void storeTimeStart(long timeStart) {
        mPreferences.edit().putLong(KEY_TIME_START, timeStart).apply();
    }

    public boolean isMultiSelectEnabled() {
        return mPreferences.getBoolean(KEY_MULTI_SELECT_ENABLED, false);
    }

    public boolean isAllConversionsUnlocked() {
        return mPreferences.getBoolean(KEY_ALL_CONVERSIONS_UNLOCKED, false);
    }

    public void storeAllConversionsUnlocked(boolean unlocked) {
        mPreferences.edit().putBoolean(KEY_ALL_CONVERSIONS_UNLOCKED, unlocked).apply();
    }

    public boolean isPdfToWordUnlocked() {
        return mPreferences.getBoolean(KEY_PDF_TO_WORD_UNLOCKED, false);
    }

    public void storePdfToWordUnlocked(boolean unlocked) {
        mPreferences.edit().putBoolean(KEY_PDF_TO_WORD_UNLOCKED, unlocked).apply();
    }

    public ArrayList<FileItem> loadFileItems() {
        return mDatabaseHelper.loadFileItemsFromTableFiles();
    }

    public ArrayList<FileItem> loadFileItemsUploading() {
        return mDatabaseHelper.loadFileItemsFromTableUploading();
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return mDatabaseHelper.loadFileItemsFromTableProcessing();
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return mDatabaseHelper.loadFileItemsFromTableDownloading();
    }

    public void storeFileItems(ArrayList<FileItem> fileItems) {
        mDatabaseHelper.storeFileItemsToTableFiles(fileItems);
    }

    public void insertFileItem(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFile(fileItem);
    }

    public void insertFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFileUploading(fileItem);
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesDownloading(fileItem);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.insertFileItemInTableFilesProcessing(fileItem);
    }

    public void updateFileItem(FileItem fileItem) {
        mDatabaseHelper.updateFileItemInTableFiles(fileItem);
    }

    public void deleteFileItem(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFiles(fileItem);
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesUploading(fileItem);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesProcessing(fileItem);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        mDatabaseHelper.deleteFileItemInTableFilesDownload(fileItem);
    }
}
