package com.cyvetix.pdfcompressor.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.cyvetix.pdfcompressor.AcceptFileActivity;
import com.cyvetix.pdfcompressor.FileChooserItem;

import java.io.File;

/**
 * A tap on a file row compresses that file: it is handed to AcceptFileActivity as a share is, so
 * the free-conversion rules and the upload are the same. Directory headers do nothing.
 */
public class FileItemClickListener implements AdapterView.OnItemClickListener {

    private final FileChooserListActivity activity;

    public FileItemClickListener(FileChooserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes displayedFiles, so the adapter must show exactly that list in that
        // order.
        FileChooserItem item = activity.displayedFiles.get(position);
        // Directory header rows start nothing.
        if (!item.isShowAsDirectory()) {
            activity.startActivity(newCompressIntent(activity, item));
        }
    }

    /**
     * Shared with the multi-choice action, so every way of picking a file builds the same intent.
     * The file Uri comes from the row's directory and name.
     */
    static Intent newCompressIntent(FileChooserListActivity activity, FileChooserItem item) {
        return new Intent(activity, AcceptFileActivity.class)
                .setAction(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getDirectoryPath(), item.getFilename())));
    }
}
