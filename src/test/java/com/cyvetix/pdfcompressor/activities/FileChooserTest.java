/*
 * Exercises FileChooserListActivity over a small external storage tree: Download holds Report
 * 2024.pdf and notes.txt, and Documents holds invoice.PDF. The rows helper reads what the list
 * shows, writing header rows as the bracketed directory path and file rows as their displayed
 * name, so tests can compare whole listings. The tests cover finding PDFs whatever the case of the
 * extension, the empty message and search filtering. They also cover compressing by a single tap
 * or by multi-select through AcceptFileActivity, and opening the chooser from MainActivity.
 */
package com.cyvetix.pdfcompressor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.pdfcompressor.AcceptFileActivity;
import com.cyvetix.pdfcompressor.Host;
import com.cyvetix.pdfcompressor.MainActivity;
import com.cyvetix.pdfcompressor.PersistantStorage;
import com.cyvetix.pdfcompressor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private Application app;
    private File download;
    private File documents;

    @Before
    public void setUp() throws Exception {
        app = Host.reset();
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        // Both mkdirs calls must succeed, and the && skips creating Documents if Download fails.
        assertTrue(download.mkdirs() && documents.mkdirs());
        assertTrue(new File(download, "Report 2024.pdf").createNewFile());
        // The text file must not be listed, while the upper-case .PDF file must be, as the
        // expected rows show.
        assertTrue(new File(download, "notes.txt").createNewFile());
        assertTrue(new File(documents, "invoice.PDF").createNewFile());
    }

    private FileChooserListActivity open() {
        FileChooserListActivity activity = Robolectric.buildActivity(FileChooserListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Inflates every adapter row without attaching it; a row with a directory_path view is a
     * header, and any other row is read from filename_textview. A hidden list yields no rows,
     * which is how the empty state shows up here.
     */
    private static List<String> rows(FileChooserListActivity activity) {
        ListView list = activity.findViewById(R.id.filechooser_activity_list_view);
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView directory = row.findViewById(R.id.directory_path);
            rows.add(directory != null ? "[" + directory.getText() + "]"
                    : ((TextView) row.findViewById(R.id.filename_textview)).getText().toString());
        }
        return rows;
    }

    private int position(FileChooserListActivity activity, String row) {
        return rows(activity).indexOf(row);
    }

    @Test
    public void listsThePdfsFoundInStorageUnderTheirDirectories() {
        List<String> rows = rows(open());

        // Displayed names drop the extension, and the two directories may come out in either
        // order, so both groupings pass.
        List<String> downloadFirst = Arrays.asList("[" + download + "]", "Report 2024", "[" + documents + "]", "invoice");
        List<String> documentsFirst = Arrays.asList("[" + documents + "]", "invoice", "[" + download + "]", "Report 2024");
        assertTrue(rows.toString(), rows.equals(downloadFirst) || rows.equals(documentsFirst));
    }

    @Test
    public void withNoPdfsItSaysSo() {
        // Removing both PDFs leaves only notes.txt, which is not listed.
        assertTrue(new File(download, "Report 2024.pdf").delete() && new File(documents, "invoice.PDF").delete());

        FileChooserListActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_pdf_files_found).getVisibility());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void aSearchFiltersTheRowsAndClosingItRestoresThem() {
        FileChooserListActivity activity = open();
        activity.findViewById(R.id.search_icon).performClick();

        ((TextView) activity.findViewById(R.id.search_bar_edittext)).setText("REP");
        // Matching ignores case: REP finds Report 2024, and its directory header stays while the
        // Documents group, now empty, drops out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("[" + download + "]", "Report 2024"), rows(activity));

        ((TextView) activity.findViewById(R.id.search_bar_edittext)).setText("nothing like it");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_pdf_files_found).getVisibility());

        // Closing the search hides the bar and the empty message and brings back all four rows,
        // two headers and two files.
        activity.findViewById(R.id.search_bar_close_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_pdf_files_found).getVisibility());
    }

    @Test
    public void aTapCompressesThatFileThroughAcceptFileActivity() {
        FileChooserListActivity activity = open();
        ListView list = activity.findViewById(R.id.filechooser_activity_list_view);
        // Rows are found by name because the directory order can differ between runs.
        int row = position(activity, "invoice");

        // The chosen file is passed as EXTRA_STREAM, as a file Uri with its real name on disk,
        // upper-case extension included.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcceptFileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(documents, "invoice.PDF")), started.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withMultiSelectCheckingTwoFilesAndCompressingStartsBoth() {
        // Sets the all-conversions flag before the screen opens.
        new PersistantStorage(app).storeAllConversionsUnlocked(true);
        FileChooserListActivity activity = open();
        ListView list = activity.findViewById(R.id.filechooser_activity_list_view);

        list.setItemChecked(position(activity, "invoice"), true);
        list.setItemChecked(position(activity, "Report 2024"), true);
        // The list keeps its action mode and multi-choice callback in private fields, so they are
        // read by reflection and the compress item is clicked as the action bar would click it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.compress_selected));

        List<Uri> compressed = new ArrayList<>();
        Intent started;
        // Each selected file starts its own activity; draining the queue collects them all, and
        // their order is not checked.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            compressed.add(started.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertEquals(2, compressed.size());
        assertTrue(compressed.contains(Uri.fromFile(new File(documents, "invoice.PDF"))));
        assertTrue(compressed.contains(Uri.fromFile(new File(download, "Report 2024.pdf"))));
    }

    @Test
    public void theMainScreensAddButtonOpensTheChooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test checks only that the add button starts the chooser, not that the chooser opens.
        main.findViewById(R.id.add_file).performClick();

        assertEquals(FileChooserListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
