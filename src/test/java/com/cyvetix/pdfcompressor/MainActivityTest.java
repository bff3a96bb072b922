/*
 * Checks the main screen's file list under Robolectric. Items are stored straight through
 * PersistantStorage, and MainActivity is started with setup and an idle main looper. Rows are read
 * back from the laid-out RecyclerView as "name status size" strings. The tests cover the refresh
 * broadcast, an ordered notification broadcast being stopped while the screen shows, a missing
 * file turning NOT_FOUND, the network-dialog extra, and long presses.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private PersistantStorage storage;

    @Before
    public void setUp() {
        app = Host.reset();
        storage = new PersistantStorage(app);
    }

    /**
     * The job id is set to the name so findFileItemByJobIdInArray can look items up by file name.
     * A size of 2048 displays as "2 KB".
     */
    private FileItem store(String name, int status, String fileUri, long dateInMillis) {
        FileItem item = new FileItem();
        item.setFilename(name);
        item.setJobID(name);
        item.setFileStatus(status);
        item.setFileUri(fileUri);
        item.setFileSize(2048);
        item.setDateInMillis(dateInMillis);
        storage.insertFileItem(item);
        return item;
    }

    /**
     * setup takes the activity through create, start and resume, and the idle runs the main-thread
     * work it queued.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ArrayList<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.file_list);
        // RecyclerView creates child views only once it is measured and laid out. A height of 2000
        // leaves room for every row these tests store.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.file_status)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.file_size)).getText());
        }
        return rows;
    }

    @Test
    public void listsStoredItemsWithStatusAndRefreshesOnRefreshUi() {
        store("second.pdf", FileItem.CONVERTING, "content://x/2", 2000);
        store("first.pdf", FileItem.FAILED, "content://x/1", 1000);
        MainActivity activity = start(new Intent(app, MainActivity.class)).get();

        // The item stored first has the later date (2000 against 1000) yet is listed second, so
        // rows run oldest first by dateInMillis, not in insertion order.
        ArrayList<String> expected = new ArrayList<>();
        expected.add("first.pdf Conversion failed 2 KB");
        expected.add("second.pdf Converting… 2 KB");
        assertEquals(expected, rows(activity));

        store("third.pdf", FileItem.UPLOAD_FAILED, "content://x/3", 3000);
        // The refresh broadcast makes the open screen reload from storage, so the third item
        // stored after start appears.
        app.sendBroadcast(new Intent(PollService.ACTION_REFRESH_UI), Manifest.permission.PRIVATE);
        shadowOf(Looper.getMainLooper()).idle();

        expected.add("third.pdf Upload failed 2 KB");
        assertEquals(expected, rows(activity));
    }

    @Test
    public void aVisibleMainScreenCancelsTheOrderedNotificationBroadcast() {
        start(new Intent(app, MainActivity.class));
        Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("PDF Compressor conversion failed").setContentText("a.pdf failed to convert").build();
        Intent intent = new Intent(PollService.ACTION_SHOW_NOTIFICATION);
        intent.putExtra("REQUEST_CODE", 0);
        intent.putExtra("NOTIFICATION", notification);
        // Host.reset moved the manifest's notification receiver to priority -999, so the screen's
        // receiver runs first. It stops the broadcast and shows the title and text as a toast
        // instead, so no notification is posted.
        app.sendOrderedBroadcast(intent, Manifest.permission.PRIVATE, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertEquals("PDF Compressor conversion failed: a.pdf failed to convert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReadyItemWhoseFileIsGoneShowsAsNotFound() throws Exception {
        File kept = File.createTempFile("kept", ".pdf");
        store("kept.pdf", FileItem.READY, kept.getPath(), 1000);
        // The path sits in the same folder as a real temp file, but no file is ever created there.
        store("gone.pdf", FileItem.READY, new File(kept.getParent(), "gone.pdf").getPath(), 2000);
        MainActivity activity = start(new Intent(app, MainActivity.class)).get();

        assertEquals("[kept.pdf Ready 2 KB, gone.pdf File not found 2 KB]", rows(activity).toString());
        // The NOT_FOUND status is written back to storage, not only shown on screen.
        assertEquals(FileItem.NOT_FOUND, Utils.findFileItemByJobIdInArray("gone.pdf", storage.loadFileItems()).getFileStatus());
    }

    @Test
    public void theNetworkExtraShowsTheDialogAndResetsTheFlag() {
        // The flag is set beforehand so the test can see the extra reset it.
        storage.storeNetowrkNotificationShown(true);
        start(new Intent(app, MainActivity.class).putExtra("NETWORK_NOTIFICATION", true));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.network_connection_dialog_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(storage.loadNetworkNotificationShown());
    }

    @Test
    public void aLongPressCancelsAnItemInProgressAndRemovesAFinishedOne() {
        store("busy.pdf", FileItem.CONVERTING, "content://x/1", 1000);
        store("done.pdf", FileItem.FAILED, "content://x/2", 2000);
        storage.storeFileInProcess(true);
        MainActivity activity = start(new Intent(app, MainActivity.class)).get();
        RecyclerView list = activity.findViewById(R.id.file_list);
        // Called only to lay the list out, so getChildAt returns rows.
        rows(activity);

        // Row 0 is busy.pdf, the older item. A long press on an item in progress marks it
        // CANCELED, sets the canceled flag and clears the in-process flag.
        list.getChildAt(0).performLongClick();
        assertEquals(FileItem.CANCELED, Utils.findFileItemByJobIdInArray("busy.pdf", storage.loadFileItems()).getFileStatus());
        assertTrue(storage.loadFileCanceled());
        assertFalse(storage.loadFileInProcess());

        // A long press on a finished item deletes it, so only the cancelled row remains.
        list.getChildAt(1).performLongClick();
        assertNull(Utils.findFileItemByJobIdInArray("done.pdf", storage.loadFileItems()));
        assertEquals("[busy.pdf Cancelled 2 KB]", rows(activity).toString());
    }
}
