/*
 * Lets the user pick files from external storage and search them by name. On create, FileScanTask
 * runs in the background. It collects entries through Utils (every file when the all-conversions
 * purchase is held, otherwise PDFs), arranges them, stores them in ConversionDataCenter and copies
 * them into allFiles. FileSearchTask filters allFiles against searchQuery and replaces
 * displayedFiles with the matches. FileListAdapter reads the displayedFiles field directly, not
 * the list given to its constructor, so swapping that field and calling notifyDataSetChanged
 * changes what is shown. The notification receiver is live only between onStart and onStop.
 */
package com.cyvetix.pdfcompressor.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvetix.pdfcompressor.ConversionDataCenter;
import com.cyvetix.pdfcompressor.FileChooserItem;
import com.cyvetix.pdfcompressor.FileItem;
import com.cyvetix.pdfcompressor.PersistantStorage;
import com.cyvetix.pdfcompressor.R;
import com.cyvetix.pdfcompressor.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class FileChooserListActivity extends AppCompatActivity {

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts reach it only while the
     * activity is started.
     */
    private BroadcastReceiver storageNotificationReceiver = new ConversionNotificationReceiver(this);

    private PersistantStorage purchaseState;
    private LinearLayout progressBar;

    ArrayList<FileItem> recentFiles;

    //array list for files to be displayed either after a file search or after the original file list population
    ArrayList<FileChooserItem> displayedFiles;
    //array list for all the files found by the scan
    ArrayList<FileChooserItem> allFiles = new ArrayList<>();
    ListView listView;
    FileListAdapter fileAdapter;
    LinearLayout searchBar;
    ImageView searchIcon;
    ImageView searchCloseIcon;

    TextView toolbarTitle;
    EditText searchEditText;


    private TextView noFilesText;

    /**
     * Must be non-null whenever a FileSearchTask runs, because doInBackground calls toLowerCase on
     * it.
     */
    String searchQuery;
    boolean searchActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserListActivity onCreate()");
        setContentView(R.layout.activity_list_file_chooser);

        purchaseState = new PersistantStorage(this);

        progressBar = findViewById(R.id.filechooser_progress_bar);
        // Stays visible until FileScanTask.onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);

        searchBar = findViewById(R.id.search_bar);
        searchIcon = findViewById(R.id.search_icon);
        searchCloseIcon = findViewById(R.id.search_bar_close_icon);
        toolbarTitle = findViewById(R.id.toolbar_title);
        searchEditText = findViewById(R.id.search_bar_edittext);
        noFilesText = findViewById(R.id.no_pdf_files_found);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        listView = findViewById(R.id.filechooser_activity_list_view);

        // The scan runs off the UI thread, so the list is filled after onCreate returns, once
        // onPostExecute runs.
        FileScanTask fileScanTask = new FileScanTask();
        fileScanTask.execute();
        recentFiles = ConversionDataCenter.get(this).getFileItems();


    }


    /**
     * Returns true without inflating any items, so the options menu has no entries of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the given permission string can deliver this action to the
        // receiver.
        registerReceiver(storageNotificationReceiver, intentFilter, "com.cyvetix.pdfcompressor.PRIVATE", null);

    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(storageNotificationReceiver);
    }


    /**
     * Called only from FileScanTask.onPostExecute once displayedFiles is non-empty, so the adapter
     * is created there before any search can call notifyDataSetChanged on it.
     */
    private void showFileList() {
        fileAdapter = new FileListAdapter(displayedFiles);

        if (displayedFiles.size() >= 1) {
            listView.setVisibility(View.VISIBLE);
            noFilesText.setVisibility(View.GONE);
            listView.setAdapter(fileAdapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);

            // Modal multi-select is turned on only when one of the two purchase flags is set;
            // otherwise rows respond only to single taps through FileItemClickListener.
            if (purchaseState.isMultiSelectEnabled() || purchaseState.isAllConversionsUnlocked()) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(new FileMultiChoiceListener(this));
            }
            listView.setOnItemClickListener(new FileItemClickListener(this));

        } else {
            listView.setVisibility(View.GONE);
            noFilesText.setVisibility(View.VISIBLE);

        }


    }


    /**
     * Builds an ACTION_UP event at view coordinates (0, 0), with an event time 100 ms after its
     * down time, and sends it to the search field as if it had been tapped.
     */
    public void showSearchKeyboard(){
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
        searchEditText.dispatchTouchEvent(motionEvent);
    }

    /**
     * Each instance filters into its own filteredFiles, and the result replaces displayedFiles on
     * the UI thread.
     */
    class FileSearchTask extends AsyncTask<Void, Void, Void> {

        ArrayList<FileChooserItem> filteredFiles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < allFiles.size(); i++) {
                // Case-insensitive substring match, so the query "Rep" matches
                // "annual_report.pdf"; an empty query matches every file, because contains("") is
                // true.
                if (allFiles.get(i).getFilename().toLowerCase().contains(searchQuery.toLowerCase())) {

                    FileChooserItem fileEntry = new FileChooserItem();
                    // Copies each match into a new FileChooserItem, so the filtered list does not
                    // share item objects with allFiles.
                    Utils.copyFileChooserItem(allFiles.get(i), fileEntry);
                    filteredFiles.add(fileEntry);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.INVISIBLE);
            // The adapter's getCount and getView read displayedFiles, so this assignment together
            // with notifyDataSetChanged is what refreshes the rows.
            displayedFiles = filteredFiles;
            if (displayedFiles != null && displayedFiles.size() > 0) {
                fileAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                noFilesText.setVisibility(View.GONE);
            } else {
                // With no matches, the list stays hidden by onPreExecute and only the "no files"
                // text shows.
                noFilesText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans external storage, stores the prepared list in ConversionDataCenter, and copies it into
     * allFiles for later searches.
     */
    class FileScanTask extends AsyncTask<Void, Void, Void> {

        private boolean storageMounted;

        /**
         * Private, but the enclosing activity can still call it because this is an inner class.
         */
        private FileScanTask() {}


        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<FileChooserItem> fileEntries = new ArrayList<>();
            storageMounted = isExternalStorageReadable();
            if (storageMounted) {
                // The all-conversions purchase switches to the wider findAllFiles; other users get
                // findPDFs.
                if (purchaseState.isAllConversionsUnlocked()) {
                    ConversionDataCenter conversionDataCenter = ConversionDataCenter.get(FileChooserListActivity.this);
                    Utils.findAllFiles(Environment.getExternalStorageDirectory(), fileEntries);
                    conversionDataCenter.setFileChooserItems(fileEntries);
                } else {
                    ConversionDataCenter conversionDataCenter = ConversionDataCenter.get(FileChooserListActivity.this);
                    Utils.findPDFs(Environment.getExternalStorageDirectory(), fileEntries);
                    conversionDataCenter.setFileChooserItems(fileEntries);
                }

                // Overwrites the raw list stored just above with the prepared one, so only the
                // prepared list stays in ConversionDataCenter.
                ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(
                        Utils.arrangeFileChooserItems(fileEntries)
                );

                // The stored list goes into allFiles, which searches filter, while displayedFiles
                // first points at the stored list itself.
                Utils.copyFileChooserItems(
                        ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems(),
                        allFiles
                );

                return null;

            } else {
                // When storage is not readable nothing is stored, so onPostExecute shows whatever
                // ConversionDataCenter already holds, or the "no files" text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.GONE);
            // Reads back whatever ConversionDataCenter holds, so a null or empty result shows the
            // "no files" text.
            displayedFiles = ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems();
            if (displayedFiles != null && displayedFiles.size() > 0) {
                searchIcon.setVisibility(View.VISIBLE);
                // The search icon becomes visible and clickable only when there is at least one
                // entry to search.
                searchIcon.setOnClickListener(new SearchToggleClickListener(FileChooserListActivity.this));
                showFileList();

            } else {
                noFilesText.setVisibility(View.VISIBLE);
            }
        }
    }

    /* Checks if external storage is available for read */

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Both a read-write mount and a read-only mount count as readable.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing if no view is
     * focused.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusedView = activity.getCurrentFocus();

        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }


    /**
     * Uses two row layouts: directory rows show a path, and file rows show a name, a size and an
     * icon. getView checks which layout a recycled view has instead of relying on its view type.
     */
    class FileListAdapter extends ArrayAdapter<FileChooserItem> {

        public FileListAdapter(ArrayList<FileChooserItem> fileEntries) {
            // The layout resource is 0 because getView inflates its own layouts.
            super(FileChooserListActivity.this, 0, fileEntries);
        }


        @Override
        public int getCount() {
            return displayedFiles.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 marks a directory row, and 1 marks a file row.
            if (displayedFiles.get(position).isShowAsDirectory()) {
                return 0;
            } else {
                return 1;
            }


        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // With no recycled view, the layout is chosen by the row type.
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);

                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                }
            }


            // A view with a directory_path child is a directory layout; for a file row, a fresh
            // file layout replaces it instead of reusing it.
            if (convertView.findViewById(R.id.directory_path) != null) {
                if (displayedFiles.get(position).isShowAsDirectory()) {
                    ((TextView) convertView.findViewById(R.id.directory_path)).setText(displayedFiles.get(position).getDirectoryPath());
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                    TextView fileName = convertView.findViewById(R.id.filename_textview);
                    TextView fileSize = convertView.findViewById(R.id.filesize_textview);
                    // Drops the extension: "report.final.pdf" shows as "report.final". Filenames
                    // are expected to contain a dot.
                    fileName.setText(displayedFiles.get(position).getFilename().
                            substring(0, displayedFiles.get(position).getFilename().lastIndexOf('.')));
                    fileSize.setText(displayedFiles.get(position).getSize());
                    ImageView fileIcon = convertView.findViewById(R.id.file_icon);
                    // The text after the last dot ("pdf" in "report.final.pdf") is passed to
                    // Utils.getIconForExtension, and the resource it returns is decoded into a
                    // bitmap each time the row is bound.
                    Bitmap origBitmap = BitmapFactory.decodeResource(
                            FileChooserListActivity.this.getResources(),
                            Utils.getIconForExtension(displayedFiles.get(position).getFilename().substring(
                                    displayedFiles.get(position).getFilename().lastIndexOf(".") + 1

                            )));
                    fileIcon.setImageBitmap(origBitmap);
                }

            } else if (!displayedFiles.get(position).isShowAsDirectory()) {
                TextView fileName = convertView.findViewById(R.id.filename_textview);
                TextView fileSize = convertView.findViewById(R.id.filesize_textview);
                fileName.setText(displayedFiles.get(position).getFilename().
                        substring(0, displayedFiles.get(position).getFilename().lastIndexOf('.')));
                fileSize.setText(displayedFiles.get(position).getSize());
                ImageView fileIcon = convertView.findViewById(R.id.file_icon);
                Bitmap origBitmap = BitmapFactory.decodeResource(
                        FileChooserListActivity.this.getResources(),
                        Utils.getIconForExtension(displayedFiles.get(position).getFilename().substring(
                                displayedFiles.get(position).getFilename().lastIndexOf(".") + 1

                        )));
                fileIcon.setImageBitmap(origBitmap);
            } else {
                // The recycled view has the file layout but the row is a directory, so a directory
                // layout is inflated in its place.
                convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                ((TextView) convertView.findViewById(R.id.directory_path)).setText(displayedFiles.get(position).getDirectoryPath());
            }
            return convertView;
        }
    }


}
