package com.cyvetix.pdfcompressor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.cyvetix.pdfcompressor.activities.ConversionNotificationReceiver;
import com.cyvetix.pdfcompressor.activities.FileChooserListActivity;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * The start: lists every file with its status, newest last, and keeps the list current while it
 * is visible.
 */
public class MainActivity extends AppCompatActivity {
    private PersistantStorage mPersistantStorage;
    private RecyclerView mRecyclerView;
    private ArrayList<FileItem> mFileItems = new ArrayList<>();

    private BroadcastReceiver mConversionNotificationReceiver = new ConversionNotificationReceiver(this);

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConversionDataCenter.get(MainActivity.this).updateArrays();
            updateUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Crashlytics.log("MainActivity onCreate()");

        setContentView(R.layout.activity_main);

        mPersistantStorage = new PersistantStorage(this);

        mRecyclerView = findViewById(R.id.file_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new FileItemAdapter());

        findViewById(R.id.add_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FileChooserListActivity.class));
            }
        });

        if (getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_required)
                    .setMessage(R.string.network_connection_dialog_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // let a later offline poll tell again
            mPersistantStorage.storeNetowrkNotificationShown(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(mRefreshReceiver, new IntentFilter(PollService.ACTION_REFRESH_UI), Manifest.permission.PRIVATE, null);

        IntentFilter notificationFilter = new IntentFilter(PollService.ACTION_SHOW_NOTIFICATION);
        notificationFilter.addAction(PollService.ACTION_SHOW_NETWORK_NOTIFICATION);
        registerReceiver(mConversionNotificationReceiver, notificationFilter, Manifest.permission.PRIVATE, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConversionDataCenter.get(this).updateArrays();
        ArrayList<FileItem> fileItems = ConversionDataCenter.get(this).getFileItems();
        if (Utils.checkForMovedRenamedDeletedFiles(fileItems)) {
            ConversionDataCenter.get(this).storeFileItems(fileItems);
        }
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mRefreshReceiver);
        unregisterReceiver(mConversionNotificationReceiver);
    }

    private void updateUI() {
        mFileItems = new ArrayList<>(ConversionDataCenter.get(this).getFileItems());
        Utils.sortByDate(mFileItems);
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A file that is still uploading, converting or downloading is cancelled; any other file is
     * removed from the list.
     */
    private void onFileItemLongPressed(FileItem fileItem) {
        int status = fileItem.getFileStatus();
        if (status == FileItem.UPLOADING || status == FileItem.CONVERTING || status == FileItem.DOWNLOADING) {
            fileItem.setFileStatus(FileItem.CANCELED);
            mPersistantStorage.updateFileItem(fileItem);
            mPersistantStorage.storeFileCanceled(true);
            mPersistantStorage.storeFileInProcess(false);
        } else {
            mPersistantStorage.deleteFileItem(fileItem);
        }
        ConversionDataCenter.get(this).updateFileItems();
        updateUI();
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private FileItem mFileItem;
        private TextView mFilename;
        private TextView mStatus;
        private TextView mSize;
        private TextView mDate;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            mFilename = itemView.findViewById(R.id.file_name);
            mStatus = itemView.findViewById(R.id.file_status);
            mSize = itemView.findViewById(R.id.file_size);
            mDate = itemView.findViewById(R.id.file_date);
            itemView.setOnLongClickListener(this);
        }

        void bind(FileItem fileItem) {
            mFileItem = fileItem;
            fileItem.setmHolder(this);
            mFilename.setText(fileItem.getFilename());
            mStatus.setText(Utils.getStringStatus(fileItem.getFileStatus(), MainActivity.this));
            mSize.setText(Utils.getReadableSize(fileItem.getFileSize()));
            mDate.setText(fileItem.getFileDate());
        }

        @Override
        public boolean onLongClick(View v) {
            onFileItemLongPressed(mFileItem);
            return true;
        }
    }

    private class FileItemAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.list_item_file, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            holder.bind(mFileItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mFileItems.size();
        }
    }
}
