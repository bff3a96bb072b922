/*
 * Stores the app's file records in one SQLite database with four tables that share the same
 * seventeen-column layout: a main file list plus uploading, downloading and processing tables. A
 * single instance is obtained through getInstance, and every public instance method is
 * synchronized on it, so calls from different threads run one at a time against the same database
 * connection. Writers copy each FileItem getter into a matching column through ContentValues, and
 * loaders rebuild FileItems from cursor rows with the matching setters, so the column list and the
 * FileItem fields must stay in step. Bulk store methods replace a whole table, per-item updates
 * and queue deletes match on the job id column, and the main table can also be matched by file
 * name. Loading the processing table also passes the loaded list to ConversionDataCenter.
 */
package com.cyvetix.pdfcompressor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * SQLiteOpenHelper opens the database lazily on the first getWritableDatabase call, creating the
 * file and running onCreate only if it does not exist yet, so no table is touched until the first
 * method call that reaches the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file that SQLiteOpenHelper creates under the app's database directory.
     */
    private static final String DB_NAME = "db.files";
    /**
     * The helper compares this value with the version stored in the file; raising it sends
     * existing databases through onUpgrade instead of onCreate, so any schema change for installed
     * copies has to be written there, while onCreate only runs for a brand-new file.
     */
    private static final int DB_VERSION = 1;

    /**
     * The four table names; onCreate gives each the same columns, so a row read from one table can
     * be written to any other without conversion.
     */
    private static final String TABLE_FILES = "table_files";
    private static final String TABLE_FILES_DOWNLOADING = "table_files_downloading";
    private static final String TABLE_FILES_UPLOADING = "table_files_uploading";
    private static final String TABLE_FILES_PROCESSING = "table_files_processing";
    /**
     * Column names shared by all four tables. Renaming one here changes the create statements and
     * every put and getColumnIndex, but a database file that already exists keeps the old name.
     */
    private static final String COLUMN_FILE_NAME = "file_name";
    private static final String COLUMN_FILE_SIZE = "file_size";
    private static final String COLUMN_FILE_STATUS = "file_status";
    private static final String COLUMN_FILE_DATE = "file_date";
    private static final String COLUMN_JOB_ID = "job_id";
    /**
     * Holds the value of getFileUri for items written from a FileItem, or File.getPath for rows
     * added by insertFileInTableFile.
     */
    private static final String COLUMN_FILE_PATH = "file_path";
    private static final String COLUMN_CONVERSION_STATUS = "conversion_status";
    private static final String COLUMN_FILE_URL = "file_url";
    /**
     * This and the three started-at columns are declared with default 0, so a row inserted without
     * them reads back 0 through getLong.
     */
    private static final String COLUMN_FILE_DATE_IN_MILLIS = "file_date_in_millis";
    private static final String COLUMN_UPLOAD_STARTED_AT = "upload_started_at";
    private static final String COLUMN_CONVERSION_STARTED_AT = "conversion_started_at";
    private static final String COLUMN_DOWNLOAD_STARTED_AT = "download_started_at";
    private static final String COLUMN_TASK_ID = "task_id";
    private static final String COLUMN_DOCUMENT_ID = "document_id";
    private static final String COLUMN_IP_ADDRESS = "ip_address";
    private static final String COLUMN_FILE_NAME_NEW = "file_name_new";

    /**
     * The one shared helper, created lazily inside getInstance under the class lock and kept for
     * the life of the process.
     */
    private static DatabaseHelper mInstance = null;
    /**
     * Application context from getInstance; in this class it is read again only by
     * loadFileItemsFromTableProcessing for its ConversionDataCenter call.
     */
    private Context mContext;

    /**
     * Static and synchronized, so two threads calling it on first use cannot each build a helper;
     * every later call returns the same object whatever context it passes.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {

        if (mInstance == null) {
            // Keeps the application context rather than the caller's, so the long-lived instance
            // does not hold on to a short-lived Activity or Service.
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context ctx) {
        // A null cursor factory means the default cursor type; no database file is opened at this
        // point.
        super(ctx, DB_NAME, null, DB_VERSION);
        this.mContext = ctx;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file is first created; all four tables
     * must be made here, because no other path in this class creates them.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The _id key is autoincrement, but no method here reads or matches on it; rows are found
        // by job id or file name, and since neither column is unique, one lookup can hit several
        // rows.
        sqLiteDatabase.execSQL("create table " + TABLE_FILES + " (" +
                "_id integer primary key autoincrement, " +
                COLUMN_FILE_NAME + " text, " +
                COLUMN_FILE_SIZE + " integer, " +
                COLUMN_FILE_DATE + " text, " +
                COLUMN_FILE_NAME_NEW + " text, " +
                COLUMN_TASK_ID + " text, " +
                COLUMN_IP_ADDRESS + " text, " +
                COLUMN_DOCUMENT_ID + " text, " +
                COLUMN_FILE_PATH + " text, " +
                COLUMN_JOB_ID + " text, " +
                COLUMN_FILE_STATUS + " integer, " +
                COLUMN_CONVERSION_STATUS + " text, " +
                COLUMN_FILE_URL + " text, " +
                COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, " +
                COLUMN_UPLOAD_STARTED_AT + " integer default 0, " +
                COLUMN_CONVERSION_STARTED_AT + " integer default 0, " +
                COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)");

        // Same seventeen columns and defaults as the main table, so the uploading writers and
        // loader use the same column constants.
        sqLiteDatabase.execSQL("create table " + TABLE_FILES_UPLOADING + " (" +
                "_id integer primary key autoincrement, " +
                COLUMN_FILE_NAME + " text, " +
                COLUMN_FILE_SIZE + " integer, " +
                COLUMN_FILE_DATE + " text, " +
                COLUMN_FILE_NAME_NEW + " text, " +
                COLUMN_TASK_ID + " text, " +
                COLUMN_IP_ADDRESS + " text, " +
                COLUMN_DOCUMENT_ID + " text, " +
                COLUMN_FILE_PATH + " text, " +
                COLUMN_JOB_ID + " text, " +
                COLUMN_FILE_STATUS + " integer, " +
                COLUMN_CONVERSION_STATUS + " text, " +
                COLUMN_FILE_URL + " text, " +
                COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, " +
                COLUMN_UPLOAD_STARTED_AT + " integer default 0, " +
                COLUMN_CONVERSION_STARTED_AT + " integer default 0, " +
                COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)");

        // Downloading table, again with the identical layout, so an item moved here keeps all its
        // timing and id fields.
        sqLiteDatabase.execSQL("create table " + TABLE_FILES_DOWNLOADING + " (" +
                "_id integer primary key autoincrement, " +
                COLUMN_FILE_NAME + " text, " +
                COLUMN_FILE_SIZE + " integer, " +
                COLUMN_FILE_DATE + " text, " +
                COLUMN_FILE_NAME_NEW + " text, " +
                COLUMN_TASK_ID + " text, " +
                COLUMN_IP_ADDRESS + " text, " +
                COLUMN_DOCUMENT_ID + " text, " +
                COLUMN_FILE_PATH + " text, " +
                COLUMN_JOB_ID + " text, " +
                COLUMN_FILE_STATUS + " integer, " +
                COLUMN_CONVERSION_STATUS + " text, " +
                COLUMN_FILE_URL + " text, " +
                COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, " +
                COLUMN_UPLOAD_STARTED_AT + " integer default 0, " +
                COLUMN_CONVERSION_STARTED_AT + " integer default 0, " +
                COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)");

        // Processing table with the identical layout; its rows are what
        // loadFileItemsFromTableProcessing passes on to ConversionDataCenter.
        sqLiteDatabase.execSQL("create table " + TABLE_FILES_PROCESSING + " (" +
                "_id integer primary key autoincrement, " +
                COLUMN_FILE_NAME + " text, " +
                COLUMN_FILE_SIZE + " integer, " +
                COLUMN_FILE_DATE + " text, " +
                COLUMN_FILE_NAME_NEW + " text, " +
                COLUMN_TASK_ID + " text, " +
                COLUMN_IP_ADDRESS + " text, " +
                COLUMN_DOCUMENT_ID + " text, " +
                COLUMN_FILE_PATH + " text, " +
                COLUMN_JOB_ID + " text, " +
                COLUMN_FILE_STATUS + " integer, " +
                COLUMN_CONVERSION_STATUS + " text, " +
                COLUMN_FILE_URL + " text, " +
                COLUMN_FILE_DATE_IN_MILLIS + " integer default 0, " +
                COLUMN_UPLOAD_STARTED_AT + " integer default 0, " +
                COLUMN_CONVERSION_STARTED_AT + " integer default 0, " +
                COLUMN_DOWNLOAD_STARTED_AT + " integer default 0)");
    }

    /**
     * Runs only when DB_VERSION is raised above the version stored in the file; with its body
     * empty, such a database keeps the tables and columns it already had.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Finds the row by file name, not job id, so every row in the main table with that name is
     * removed. A null item does nothing.
     */
    public synchronized void deleteFileItemInTableFiles(FileItem fileItem) {

        if (fileItem != null)
        {
            String[] args = new String[]{fileItem.getFilename()};

            getWritableDatabase().delete(TABLE_FILES, COLUMN_FILE_NAME + " = ?", args);
        }
    }


    /**
     * Removes every downloading row whose job id equals the item's; items sharing a job id are all
     * removed together, and no match or a null item leaves the table as it was.
     */
    public synchronized void deleteFileItemInTableFilesDownload(FileItem fileItem) {

        if (fileItem != null)
        {
            // The job id is passed as a bound argument rather than joined into the SQL text, so
            // quotes or other characters in it cannot change the statement.
            String[] args = new String[]{fileItem.getJobID()};

            getWritableDatabase().delete(TABLE_FILES_DOWNLOADING, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Same job-id delete against the processing table; rows with other job ids stay.
     */
    public synchronized void deleteFileItemInTableFilesProcessing(FileItem fileItem) {

        if (fileItem != null)
        {
            String[] args = new String[]{fileItem.getJobID()};

            getWritableDatabase().delete(TABLE_FILES_PROCESSING, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Same job-id delete against the uploading table.
     */
    public synchronized void deleteFileItemInTableFilesUploading(FileItem fileItem) {

        if (fileItem != null)
        {
            String[] args = new String[]{fileItem.getJobID()};

            getWritableDatabase().delete(TABLE_FILES_UPLOADING, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Always adds a new row; nothing checks for an existing row with the same job id or name, so
     * calling it twice for one item leaves two rows that later updates by job id will both
     * overwrite.
     */
    public synchronized void insertFileItemInTableFile(FileItem fileItem) {

        if (fileItem != null)
        {
            // The same sixteen puts recur in every writer in this class, so adding a FileItem
            // field needs a column in each create statement, a put in each writer and a set in
            // each loader, or the value is lost on the round trip.
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());

            // insert returns the new row's _id, which is not kept because nothing here looks rows
            // up by it.
            getWritableDatabase().insert(TABLE_FILES, null, values);
        }
    }

    /**
     * Appends one row to the uploading table with every field of the item, without checking for an
     * existing row with the same job id.
     */
    public synchronized void insertFileItemInTableFileUploading(FileItem fileItem) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());

            getWritableDatabase().insert(TABLE_FILES_UPLOADING, null, values);
        }
    }

    /**
     * Appends one row to the downloading table, built the same way as the main-table insert.
     */
    public synchronized void insertFileItemInTableFilesDownloading(FileItem fileItem) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());

            getWritableDatabase().insert(TABLE_FILES_DOWNLOADING, null, values);
        }
    }

    /**
     * Appends one row to the processing table; the item's job id is what the processing update and
     * delete methods later match on.
     */
    public synchronized void insertFileItemInTableFilesProcessing(FileItem fileItem) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());

            getWritableDatabase().insert(TABLE_FILES_PROCESSING, null, values);
        }
    }


    /**
     * Overwrites every column of each main-table row whose job id equals the item's own job id; if
     * none matches, nothing is written and no row is added, so a new item needs
     * insertFileItemInTableFile first.
     */
    public synchronized void updateFileItemInTableFiles(FileItem fileItem) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());


            // Matching on the item's current job id means this form cannot change a row's job id;
            // the overload below takes the old id separately.
            String[] args = new String[]{fileItem.getJobID()};

            getWritableDatabase().update(TABLE_FILES, values, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Matches on the id passed in rather than the item's, which lets the stored job id change: a
     * row stored with job id "A", updated with id "A" and an item whose getJobID is "B", ends up
     * with job id "B".
     */
    public synchronized void updateFileItemInTableFiles(FileItem fileItem, String id) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());


            // If id does not match any row, the update changes nothing and adds nothing.
            String[] args = new String[]{id};

            getWritableDatabase().update(TABLE_FILES, values, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Processing-table version of the explicit-id update; every processing row with job id equal
     * to id gets all sixteen columns from the item, including its possibly new job id.
     */
    public synchronized void updateFileItemInTableFilesProcessing(FileItem fileItem, String id) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());


            String[] args = new String[]{id};

            getWritableDatabase().update(TABLE_FILES_PROCESSING, values, COLUMN_JOB_ID + " = ?", args);
        }
    }

    /**
     * Uploading-table update matched on the item's own job id, so the job id column is rewritten
     * with the value it already had.
     */
    public synchronized void updateFileItemInTableFilesUploading(FileItem fileItem) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());


            String[] args = new String[]{fileItem.getJobID()};

            getWritableDatabase().update(TABLE_FILES_UPLOADING, values, COLUMN_JOB_ID + " = ?", args);
        }
    }


    /**
     * Matches main-table rows by file name and also writes the item's name, so passing the old
     * name with an item carrying a new one renames the row. Rows from insertFileInTableFile all
     * share a one-space job id, so a job-id update would hit every one of them; matching on the
     * name narrows it to rows with that name.
     */
    public synchronized void updateFileItemWithoutJobIdInTableFiles(FileItem fileItem, String fileName) {

        if (fileItem != null)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, fileItem.getFilename());
            values.put(COLUMN_FILE_SIZE, fileItem.getFileSize());
            values.put(COLUMN_FILE_STATUS, fileItem.getFileStatus());
            values.put(COLUMN_FILE_DATE, fileItem.getFileDate());
            values.put(COLUMN_JOB_ID, fileItem.getJobID());
            values.put(COLUMN_FILE_PATH, fileItem.getFileUri());
            values.put(COLUMN_CONVERSION_STATUS, fileItem.getConversionStatus());
            values.put(COLUMN_FILE_URL, fileItem.getUrl());
            values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItem.getDateInMillis());
            values.put(COLUMN_UPLOAD_STARTED_AT, fileItem.getUploadStartedAt());
            values.put(COLUMN_CONVERSION_STARTED_AT, fileItem.getConversionStartedAt());
            values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItem.getDownloadStartedAt());
            values.put(COLUMN_TASK_ID, fileItem.getTaskId());
            values.put(COLUMN_DOCUMENT_ID, fileItem.getDocumentId());
            values.put(COLUMN_IP_ADDRESS, fileItem.getIP());
            values.put(COLUMN_FILE_NAME_NEW, fileItem.getFilenameNew());


            String[] args = new String[]{fileName};

            // Every row with this exact name is overwritten with the same values, so two rows with
            // one name end up identical apart from _id.
            getWritableDatabase().update(TABLE_FILES, values, COLUMN_FILE_NAME + " = ?", args);
        }
    }

    /**
     * Replaces the whole main table with the list: all rows are deleted, then one row per item is
     * inserted in list order. A null or empty list returns before the delete, so this method
     * cannot be used to empty the table.
     */
    public synchronized void storeFileItemsToTableFiles(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            // The delete and the inserts run as separate statements with no transaction around
            // them, so an exception partway through leaves only the items inserted up to that
            // point.
            getWritableDatabase().delete(TABLE_FILES, null, null);

            // A null element throws on its first getter, after the table has already been cleared
            // and earlier items inserted.
            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());

                // AUTOINCREMENT never reuses ids, so rewritten rows get _id values above any used
                // before, even though the table was just emptied.
                getWritableDatabase().insert(TABLE_FILES, null, values);
            }
        }
    }


    /**
     * Replaces the downloading table with the list in the same delete-then-insert order; a null or
     * empty list leaves the current rows in place.
     */
    public synchronized void storeFileItemsToTableFilesDownloading(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            // Clears the table before the inserts, so items present before the call but absent
            // from the list are dropped.
            getWritableDatabase().delete(TABLE_FILES_DOWNLOADING, null, null);

            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());

                getWritableDatabase().insert(TABLE_FILES_DOWNLOADING, null, values);
            }
        }
    }

    /**
     * Replaces the processing table with the list; with a null or empty list the method returns
     * without touching the table.
     */
    public synchronized void storeFileItemsToTableFilesProcessing(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            getWritableDatabase().delete(TABLE_FILES_PROCESSING, null, null);

            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());

                getWritableDatabase().insert(TABLE_FILES_PROCESSING, null, values);
            }
        }
    }

    /**
     * Replaces the uploading table with the list; rows are inserted in list order after all old
     * rows are deleted.
     */
    public synchronized void storeFileItemsToTableFilesUploading(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            getWritableDatabase().delete(TABLE_FILES_UPLOADING, null, null);

            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());

                getWritableDatabase().insert(TABLE_FILES_UPLOADING, null, values);
            }
        }
    }

    /**
     * Unlike the store methods this neither deletes nor inserts: each item overwrites the
     * processing rows sharing its job id, and items with no matching row are skipped. For example,
     * three items of which only two job ids exist in the table update two rows and leave the row
     * count unchanged.
     */
    public synchronized void updateFileItemsInTableFilesProcessing(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());


                // The job id used for matching is the one also being written, so each row keeps
                // its job id and only its other columns change.
                String[] args = new String[]{fileItemArrayList.get(i).getJobID()};

                getWritableDatabase().update(TABLE_FILES_PROCESSING, values, COLUMN_JOB_ID + " = ?", args);
            }
        }
    }

    /**
     * Downloading-table counterpart of the batch update: one update per item matched on its job
     * id, with no insert for items that have no row yet.
     */
    public synchronized void updateFileItemsInTableFilesDownloading(ArrayList<FileItem> fileItemArrayList)
    {

        if (fileItemArrayList != null && fileItemArrayList.size() != 0)
        {
            for (int i = 0; i < fileItemArrayList.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, fileItemArrayList.get(i).getFilename());
                values.put(COLUMN_FILE_SIZE, fileItemArrayList.get(i).getFileSize());
                values.put(COLUMN_FILE_STATUS, fileItemArrayList.get(i).getFileStatus());
                values.put(COLUMN_FILE_DATE, fileItemArrayList.get(i).getFileDate());
                values.put(COLUMN_JOB_ID, fileItemArrayList.get(i).getJobID());
                values.put(COLUMN_FILE_PATH, fileItemArrayList.get(i).getFileUri());
                values.put(COLUMN_FILE_URL, fileItemArrayList.get(i).getUrl());
                values.put(COLUMN_CONVERSION_STATUS, fileItemArrayList.get(i).getConversionStatus());
                values.put(COLUMN_FILE_DATE_IN_MILLIS, fileItemArrayList.get(i).getDateInMillis());
                values.put(COLUMN_UPLOAD_STARTED_AT, fileItemArrayList.get(i).getUploadStartedAt());
                values.put(COLUMN_CONVERSION_STARTED_AT, fileItemArrayList.get(i).getConversionStartedAt());
                values.put(COLUMN_DOWNLOAD_STARTED_AT, fileItemArrayList.get(i).getDownloadStartedAt());
                values.put(COLUMN_TASK_ID, fileItemArrayList.get(i).getTaskId());
                values.put(COLUMN_DOCUMENT_ID, fileItemArrayList.get(i).getDocumentId());
                values.put(COLUMN_IP_ADDRESS, fileItemArrayList.get(i).getIP());
                values.put(COLUMN_FILE_NAME_NEW, fileItemArrayList.get(i).getFilenameNew());


                String[] args = new String[]{fileItemArrayList.get(i).getJobID()};

                // Each update is its own statement; items earlier in the list are already written
                // if a later one throws.
                getWritableDatabase().update(TABLE_FILES_DOWNLOADING, values, COLUMN_JOB_ID + " = ?", args);
            }
        }
    }


    /**
     * count(*) always yields exactly one row, so moveToFirst lands on it even for an empty table;
     * a count of 0 gives true, any other count, for example 3, gives false.
     */
    public synchronized boolean isTableFilesEmpty()
    {


        boolean isEmpty = false;

        Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE_FILES, null);

        cursor.moveToFirst();
        // The cursor is closed on both branches before the result is returned, so no cursor is
        // left open.
        if (cursor.getInt(0) == 0)
        {
            cursor.close();

            isEmpty = true;
        }
        else
            cursor.close();

        return isEmpty;
    }

    /**
     * Same count check on the processing table; used by loadFileItemsFromTableProcessing to skip
     * the select and the ConversionDataCenter call when it has no rows.
     */
    public synchronized boolean isTableFilesProcessingEmpty()
    {


        boolean isEmpty = false;

        Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE_FILES_PROCESSING, null);

        cursor.moveToFirst();
        if (cursor.getInt(0) == 0)
        {
            cursor.close();

            isEmpty = true;
        }
        else
            cursor.close();

        return isEmpty;
    }

    /**
     * Count check on the downloading table, returning true only for zero rows.
     */
    public synchronized boolean isTableFilesDownloadingEmpty()
    {


        boolean isEmpty = false;

        Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE_FILES_DOWNLOADING, null);

        cursor.moveToFirst();
        if (cursor.getInt(0) == 0)
        {
            cursor.close();

            isEmpty = true;
        }
        else
            cursor.close();

        return isEmpty;
    }

    /**
     * Count check on the uploading table, returning true only for zero rows.
     */
    public synchronized boolean isTableFilesUploadingEmpty()
    {


        boolean isEmpty = false;

        Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE_FILES_UPLOADING, null);

        cursor.moveToFirst();
        if (cursor.getInt(0) == 0)
        {
            cursor.close();

            isEmpty = true;
        }
        else
            cursor.close();

        return isEmpty;
    }


    /**
     * Returns a new list with one FileItem per uploading row; an empty table gives an empty list,
     * never null. Without ORDER BY, row order is whatever SQLite returns.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableUploading()
    {

        ArrayList<FileItem> files = new ArrayList<>();

        // The count check is itself synchronized on the same instance; Java locks are re-entrant,
        // so the call proceeds, and no other method of this helper can run between the count and
        // the select.
        if (isTableFilesUploadingEmpty() == false)
        {
            Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_FILES_UPLOADING, null);

            // The count check above guarantees at least one row, so moveToFirst puts the cursor on
            // a real row; the loop then reads each row and advances until isAfterLast.
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                FileItem fileItem = new FileItem();
                // Columns are looked up by name through getColumnIndex, so their position in the
                // table does not matter; size and status are read with getInt, the date millis and
                // three started-at times with getLong.
                fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                fileItem.setFileSize(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                fileItem.setTaskId(cursor.getString(cursor.getColumnIndex(COLUMN_TASK_ID)));
                fileItem.setDocumentId(cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID)));
                fileItem.setIP(cursor.getString(cursor.getColumnIndex(COLUMN_IP_ADDRESS)));
                fileItem.setFilenameNew(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME_NEW)));
                files.add(fileItem);

                cursor.moveToNext();
            }

            // Closed only after the last row is read; the FileItems keep the copied values, not
            // the cursor.
            cursor.close();
        }

        return files;
    }


    /**
     * Loads the main table into new FileItems with the same column-to-setter mapping as the
     * uploading loader; an empty table returns an empty list.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableFiles()
    {

        ArrayList<FileItem> files = new ArrayList<>();

        if (isTableFilesEmpty() == false)
        {
            // Rows from insertFileInTableFile read back a single space for job id, URL, task id,
            // document id, IP and new name rather than null.
            Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_FILES, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                fileItem.setFileSize(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                fileItem.setTaskId(cursor.getString(cursor.getColumnIndex(COLUMN_TASK_ID)));
                fileItem.setDocumentId(cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID)));
                fileItem.setIP(cursor.getString(cursor.getColumnIndex(COLUMN_IP_ADDRESS)));
                fileItem.setFilenameNew(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME_NEW)));
                files.add(fileItem);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return files;
    }


    /**
     * Loads the downloading table with the same mapping; the list is built fresh on each call.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableDownloading()
    {

        ArrayList<FileItem> files = new ArrayList<>();

        if (isTableFilesDownloadingEmpty() == false)
        {
            Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_FILES_DOWNLOADING, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                fileItem.setFileSize(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                fileItem.setTaskId(cursor.getString(cursor.getColumnIndex(COLUMN_TASK_ID)));
                fileItem.setDocumentId(cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID)));
                fileItem.setIP(cursor.getString(cursor.getColumnIndex(COLUMN_IP_ADDRESS)));
                fileItem.setFilenameNew(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME_NEW)));
                files.add(fileItem);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return files;
    }

    /**
     * Loads the processing table with the same mapping and, unlike the other loaders, also hands
     * the result to ConversionDataCenter.
     */
    public synchronized ArrayList<FileItem> loadFileItemsFromTableProcessing()
    {

        ArrayList<FileItem> files = new ArrayList<>();

        if (isTableFilesProcessingEmpty() == false)
        {
            Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_FILES_PROCESSING, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFilename(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
                fileItem.setFileDate(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_DATE)));
                fileItem.setFileSize(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
                fileItem.setJobID(cursor.getString(cursor.getColumnIndex(COLUMN_JOB_ID)));
                fileItem.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL)));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSION_STATUS)));
                fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DATE_IN_MILLIS)));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_UPLOAD_STARTED_AT)));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CONVERSION_STARTED_AT)));
                fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_AT)));
                fileItem.setTaskId(cursor.getString(cursor.getColumnIndex(COLUMN_TASK_ID)));
                fileItem.setDocumentId(cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID)));
                fileItem.setIP(cursor.getString(cursor.getColumnIndex(COLUMN_IP_ADDRESS)));
                fileItem.setFilenameNew(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME_NEW)));
                files.add(fileItem);

                cursor.moveToNext();
            }

            cursor.close();
            // Reached only when the table had rows, so an empty table skips this call; the list
            // passed on is the same object returned to the caller.
            ConversionDataCenter.get(mContext).setFileItemsInProcess(files);
        }

        return files;
    }

    /**
     * Adds a main-table row built from a file on disk instead of a FileItem. Names without a dot
     * are skipped: "report.pdf" is stored, "README" is not; a null file also writes nothing.
     */
    public synchronized void insertFileInTableFile(File file) {

        if (file != null && file.getName().contains("."))
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_NAME, file.getName());
            // File.length gives the size in bytes, and 0 for a file that does not exist.
            values.put(COLUMN_FILE_SIZE, file.length());
            // Both the status column and the conversion status column get FileItem.READY for a
            // newly added file.
            values.put(COLUMN_FILE_STATUS, FileItem.READY);
            // The readable date and the millis column below are both derived from lastModified, so
            // they describe the same moment.
            values.put(COLUMN_FILE_DATE, Utils.getReadableDate(new Date(file.lastModified()) ));
            // Text fields the file cannot supply get a single space, so the same space value is
            // shared by every row added this way and job-id matching cannot tell them apart.
            values.put(COLUMN_JOB_ID, " ");
            values.put(COLUMN_FILE_PATH, file.getPath());
            values.put(COLUMN_CONVERSION_STATUS, FileItem.READY);
            values.put(COLUMN_FILE_URL, " ");
            values.put(COLUMN_FILE_DATE_IN_MILLIS, file.lastModified());
            // The three started-at times are set to 0 explicitly, the same value the column
            // defaults would give.
            values.put(COLUMN_UPLOAD_STARTED_AT, 0);
            values.put(COLUMN_CONVERSION_STARTED_AT, 0);
            values.put(COLUMN_DOWNLOAD_STARTED_AT, 0);
            values.put(COLUMN_TASK_ID,  " ");
            values.put(COLUMN_DOCUMENT_ID,  " ");
            values.put(COLUMN_IP_ADDRESS,  " ");
            values.put(COLUMN_FILE_NAME_NEW,  " ");

            getWritableDatabase().insert(TABLE_FILES, null, values);
        }
    }

}
