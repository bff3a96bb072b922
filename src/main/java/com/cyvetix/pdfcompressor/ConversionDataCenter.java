/*
 * A single process-wide instance holds the file lists and the item chosen for upload, so
 * activities and services share one copy. Each list is read from PersistantStorage on its first
 * get and can be replaced by a setter or reloaded by updateArrays. Getters return the live lists,
 * so a caller's add changes shared state, but storage is changed only through PersistantStorage.
 */
package com.cyvetix.pdfcompressor;

import android.content.Context;

import java.util.ArrayList;

//pattern is used to store data between activities- FileItems and Services
public class ConversionDataCenter {

    /**
     * Created on the first get. setInstance replaces it outright, and passing null makes the next
     * get build a fresh one.
     */
    private static ConversionDataCenter sConversionDataCenter;

    private ArrayList<FileItem> mFileItems;
    private ArrayList<FileChooserItem> mFileChooserItems;
    private FileItem mSelectedFileItemForUpload; //file from file chooser
    private PersistantStorage mPersistantStorage;
    private ArrayList<FileItem> mFileItemsUploading;
    private ArrayList<FileItem> mFileItemsDownloading;
    private ArrayList<FileItem> mFileItemsInProcess;
    private String mPdfToWordPrice;
    private String mAllConversionsPrice;

    /**
     * The storage is built from the application context that get passes in, not from the calling
     * activity.
     */
    private ConversionDataCenter(Context context) {
        mPersistantStorage = new PersistantStorage(context);
    }

    public static ConversionDataCenter get(Context context) {
        if (sConversionDataCenter == null) {
            sConversionDataCenter =
                    new ConversionDataCenter(context.getApplicationContext());
        }
        return sConversionDataCenter;
    }

    public static void setInstance(ConversionDataCenter instance) {
        sConversionDataCenter = instance;
    }

    /**
     * Unlike the FileItem lists, this one is not loaded from storage and stays null until set.
     */
    public ArrayList<FileChooserItem> getFileChooserItems() {
        return mFileChooserItems;
    }

    /**
     * Loaded from storage on first use only; after that the same list object is returned until it
     * is replaced.
     */
    public ArrayList<FileItem> getFileItems() {
        if (mFileItems == null) {
            mFileItems = mPersistantStorage.loadFileItems();
        }
        return mFileItems;
    }

    public ArrayList<FileItem> getFileItemsDownloading() {

        if (mFileItemsDownloading == null) {
            mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
        }

        return mFileItemsDownloading;
    }

    public ArrayList<FileItem> getFileItemsInProcess() {

        if (mFileItemsInProcess == null) {
            mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        }

        return mFileItemsInProcess;
    }

    public ArrayList<FileItem> getFileItemsUploading() {

        if (mFileItemsUploading == null) {
           mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        }

        return mFileItemsUploading;
    }

    /**
     * Both prices stay null until their setters are called.
     */
    public String getAllConversionsPrice() {
        return mAllConversionsPrice;
    }

    public String getPdfToWordPrice() {
        return mPdfToWordPrice;
    }

    public FileItem getSelectedFileItemForUpload() {
        return mSelectedFileItemForUpload;
    }

    /**
     * Returns a fresh list from storage without touching the cached mFileItems.
     */
    public ArrayList<FileItem> loadFileItems() {

        return mPersistantStorage.loadFileItems();
    }

    public void setAllConversionsPrice(String allConversionsPrice) {
        this.mAllConversionsPrice = allConversionsPrice;
    }

    public void setPdfToWordPrice(String pdfToWordPrice) {
        this.mPdfToWordPrice = pdfToWordPrice;
    }

    public void setFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
        this.mFileChooserItems = fileChooserItems;
    }

    public void setFileItems(ArrayList<FileItem> fileItems) {
        this.mFileItems = fileItems;
    }

    public void setFileItemsDownloading(ArrayList<FileItem> mFileItemsDownloading) {
        this.mFileItemsDownloading = mFileItemsDownloading;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> mFileItemsInProcess) {
        this.mFileItemsInProcess = mFileItemsInProcess;
    }

    public void setFileItemsUploading(ArrayList<FileItem> mFileItemsUploading) {
        this.mFileItemsUploading = mFileItemsUploading;
    }

    public void setSelectedFileItemForUpload(FileItem selectedFileItem) {
        this.mSelectedFileItemForUpload = selectedFileItem;
    }

    /**
     * Writes to storage only; the cached mFileItems stays as it was until updateArrays or
     * updateFileItems runs.
     */
    public void storeFileItems(ArrayList<FileItem> fileItems) {

        mPersistantStorage.storeFileItems(fileItems);
    }

    /**
     * Replaces all four cached lists with stored copies, so any in-memory additions that were not
     * saved are dropped.
     */
    public void updateArrays() {

        mFileItems = mPersistantStorage.loadFileItems();
        mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
    }

    public void updateFileItems () {

         mFileItems = mPersistantStorage.loadFileItems();
    }
}
