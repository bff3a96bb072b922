/*
 * Drives the file chooser's multi-select action mode. The mode's menu gets one compress action,
 * and checking a directory header is undone at once. The compress action starts AcceptFileActivity
 * once for each checked row, using the same intent a single tap builds, then ends the mode. It
 * reads the activity's displayedFiles and listView, so list positions must index displayedFiles.
 */
package com.cyvetix.pdfcompressor.activities;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.cyvetix.pdfcompressor.FileChooserItem;
import com.cyvetix.pdfcompressor.R;

/**
 * Lets the user check several files and compress them one after another, each as a tap would.
 */
public class FileMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    private final FileChooserListActivity activity;

    public FileMultiChoiceListener(FileChooserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, R.id.compress_selected, Menu.NONE, R.string.compress_selected);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu built in onCreateActionMode needs no change.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // directory headers are not files to compress
        if (checked && activity.displayedFiles.get(position).isShowAsDirectory()) {
            // Unchecking calls this method again with checked false, which the condition skips, so
            // it does not loop.
            activity.listView.setItemChecked(position, false);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.compress_selected) {
            return false;
        }
        // The array can keep positions that were later unchecked, with value false, so only true
        // entries start a compression. For example, with keys 2 and 5 holding true and false, only
        // row 2 is sent.
        SparseBooleanArray checked = activity.listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                FileChooserItem file = activity.displayedFiles.get(checked.keyAt(i));
                activity.startActivity(FileItemClickListener.newCompressIntent(activity, file));
            }
        }
        // Ends the action mode once every intent is started; returning true marks the click as
        // handled.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
