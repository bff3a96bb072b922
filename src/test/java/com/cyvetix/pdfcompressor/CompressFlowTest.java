/*
 * Runs the share-to-compress flow end to end under Robolectric. Host.reset gives each test a fresh
 * app, and a local ConversionServer on the port from the app's setting answers the conversion
 * calls. Host clicks the share dialog, runs the started services and runs the poll job. Results
 * are read back through PersistantStorage and through shadows of the notification manager, job
 * scheduler and alarm manager. Tests that never start the server check the offline and
 * upload-failure paths.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import conversionserver.ConversionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sharing a PDF with the app, through the upload, the server stand-in, the polling and the
 * download, as the manifest and the services join them.
 */
@RunWith(RobolectricTestRunner.class)
public class CompressFlowTest {
    private Application app;
    private PersistantStorage storage;
    /**
     * Set only by the tests that start a server, so tearDown stops it even when an assertion fails
     * first.
     */
    private ConversionServer server;

    @Before
    public void setUp() {
        app = Host.reset();
        storage = new PersistantStorage(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Asserts exactly one stored item, so every caller also checks that no duplicate row was
     * stored.
     */
    private FileItem only() {
        assertEquals(1, storage.loadFileItems().size());
        return storage.loadFileItems().get(0);
    }

    /**
     * Counts the notifications currently posted, so cancelAll brings it back to zero.
     */
    private int postedNotifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void aFreeUserSharesAPdfAndItEndsReadyAndSmallerInDocuments() throws Exception {
        server = Host.startServer();
        File pdf = Host.uncompressedPdf("scan.pdf", 3);

        // Picking the slow conversion stores the item and starts the upload service, which
        // runStartedServices then runs, along with any services it starts.
        Host.shareSlow(pdf);
        Host.runStartedServices();
        assertEquals(FileItem.CONVERTING, only().getFileStatus());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The upload is expected to have scheduled exactly this periodic job for
        // NoPlayPollJobService.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(NoPlayPollJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        Host.pollUntilConverted();

        FileItem item = only();
        assertEquals(FileItem.READY, item.getFileStatus());
        File saved = new File(SoapHelper.getDocumentsStorageDir(app), "scan.pdf");
        assertEquals(saved.getPath(), item.getFileUri());
        // uncompressedPdf writes its content streams uncompressed, so a real compression must give
        // a file that is non-empty and strictly smaller.
        assertTrue(saved.length() > 0 && saved.length() < pdf.length());
        // The free user's one-at-a-time flag must be released once the file is saved.
        assertFalse(storage.loadFileInProcess());
    }

    @Test
    public void aPdfThatIsAlreadyCompressedEndsAsAlreadyCompressed() throws Exception {
        server = Host.startServer();
        File pdf = new File(app.getCacheDir(), "small.pdf");
        // The input is already passed through ConversionServer.compress, so the server's pass
        // finds nothing to shrink.
        Files.write(pdf.toPath(), ConversionServer.compress(Files.readAllBytes(Host.uncompressedPdf("big.pdf", 1).toPath())));

        Host.shareSlow(pdf);
        Host.runStartedServices();
        Host.pollUntilConverted();

        assertEquals(FileItem.ALREADY_COMPRESSED, only().getFileStatus());
        // An already compressed result saves nothing into the documents folder.
        assertEquals(0, SoapHelper.getDocumentsStorageDir(app).list().length);
    }

    @Test
    public void aFileThatIsNotAPdfIsRefused() throws Exception {
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "notes".getBytes(StandardCharsets.UTF_8));

        // The text file is refused with a toast and the screen closes before any item is stored.
        AcceptFileActivity activity = Host.share(text);

        assertEquals(app.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(storage.loadFileItems().isEmpty());
    }

    /** A provider that gives a document's type but refuses every query. */
    public static class RefusingProvider extends ContentProvider {
        /**
         * getType answers PDF, so the type check passes, but every query throws. The display name
         * then has to come from the URI itself.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("no read access");
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aSharedPdfWhoseProviderRefusesTheQueryIsNamedFromItsUri() {
        // Registered under the authority "docs", which matches the shared URI below.
        Robolectric.setupContentProvider(RefusingProvider.class, "docs");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://docs/scan.pdf"));
        Robolectric.buildActivity(AcceptFileActivity.class, intent).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        // The name is the URI's last path segment.
        assertEquals("scan.pdf", only().getFilename());
    }

    @Test
    public void aSecondShareWhileAFreeConversionRunsIsRefused() throws Exception {
        server = Host.startServer();
        // The first share leaves a free conversion running, so the second is refused and only the
        // first stays stored.
        Host.shareSlow(Host.uncompressedPdf("first.pdf", 1));

        AcceptFileActivity second = Host.share(Host.uncompressedPdf("second.pdf", 1));

        assertEquals(app.getString(R.string.one_conversion_at_a_time), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        assertEquals("first.pdf", only().getFilename());
    }

    @Test
    public void withTheServerDownTheUploadFails() throws Exception {
        // No server is started here, so the upload cannot connect.
        Host.shareSlow(Host.uncompressedPdf("scan.pdf", 1));
        Host.runStartedServices();

        // The failed upload leaves the uploading list empty and releases the in-process flag.
        assertEquals(FileItem.UPLOAD_FAILED, only().getFileStatus());
        assertTrue(storage.loadFileItemsUploading().isEmpty());
        assertFalse(storage.loadFileInProcess());
    }

    @Test
    public void aPdfTheServerFailsEndsFailedWithANotification() throws Exception {
        server = Host.startServer();
        File broken = new File(app.getCacheDir(), "broken.pdf");
        // The file holds only a PDF header line, so the server's conversion fails, and exactly one
        // notification is expected.
        Files.write(broken.toPath(), "%PDF-1.4 nothing else".getBytes(StandardCharsets.UTF_8));

        Host.shareSlow(broken);
        Host.runStartedServices();
        Host.pollUntilConverted();

        assertEquals(FileItem.FAILED, only().getFileStatus());
        assertEquals(1, postedNotifications());
    }

    @Test
    public void offlineAPollPostsTheConnectionNotificationOnce() throws Exception {
        // Stores "scan.pdf" as converting, with job id "job-1", which the poll intent below names.
        Host.storeConverting("task-1", System.currentTimeMillis());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the poll.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Intent poll = PollService.newIntent(app).putExtra("INTENT_ID", "job-1");
        Robolectric.buildIntentService(PollService.class, poll).create().handleIntent();
        // Runs the main-thread work the service queued, such as broadcast delivery, before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, postedNotifications());
        // This stored flag is what keeps the second poll, after cancelAll, from posting the
        // notification again.
        assertTrue(storage.loadNetworkNotificationShown());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Same offline poll again: no new notification is expected while the flag stays set.
        Robolectric.buildIntentService(PollService.class, poll).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, postedNotifications());
    }

    @Test
    public void pollServicesAlarmFailsAConversionStuckPastItsTime() throws Exception {
        // a server whose conversion never ends
        HttpServer stuck = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.serverPort()), 0);
        // Listens on the same port as the app's server setting and answers every /soap call with a
        // PROCESSING status, so the task never finishes.
        stuck.createContext("/soap", exchange -> {
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<GetStatusTaskResponse><Status>PROCESSING</Status></GetStatusTaskResponse></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            // The request is read fully before the reply starts.
            exchange.getRequestBody().readAllBytes();
            // The length given matches the body, so the reply is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        stuck.start();
        try {
            // Started 180 minutes ago: 180 × 60 × 1000 = 10,800,000 ms. This is old enough that
            // the poll must give up on it.
            Host.storeConverting("task-1", System.currentTimeMillis() - 180 * 60 * 1000L);
            // Built directly for PollService, as an alarm's intent is, not through newIntent.
            Intent alarm = new Intent(app, PollService.class).putExtra("INTENT_ID", "job-1");

            Robolectric.buildIntentService(PollService.class, alarm).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            // A stuck task ends FAILED, is dropped from the processing list and posts one
            // notification.
            assertEquals(FileItem.FAILED, only().getFileStatus());
            assertTrue(storage.loadFileItemsProcessing().isEmpty());
            assertEquals(1, postedNotifications());
        } finally {
            // Stops at once, in finally, so the port is free for the next test.
            stuck.stop(0);
        }
    }

    @Test
    public void uploadSchedulesPollServicesAlarmAtTheStuckCheckTime() throws Exception {
        server = Host.startServer();
        Host.shareSlow(Host.uncompressedPdf("scan.pdf", 1));
        Host.runStartedServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        FileItem item = only();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expected trigger is the start time plus CONVERSION_STUCK_CHECK_TIME_FREE_USER
        // minutes in milliseconds; a value of 30 would add 1,800,000 ms.
        assertEquals(item.getConversionStartedAt() + PollService.CONVERSION_STUCK_CHECK_TIME_FREE_USER * 60 * 1000L,
                alarm.getTriggerAtMs());
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollService.class.getName(), poll.getComponent().getClassName());
        assertEquals(item.getJobID(), poll.getStringExtra("INTENT_ID"));
        // The cast binds before the addition, so the start time is cut to its low 32 bits first.
        // For example, 4,294,967,301 ms casts to 5, giving request code 6.
        assertEquals((int) item.getConversionStartedAt() + 1, shadowOf(alarm.operation).getRequestCode());
    }

    @Test
    public void noPlayPollServicesPassMovesAFinishedTaskToDownload() throws Exception {
        server = Host.startServer();
        Host.shareSlow(Host.uncompressedPdf("scan.pdf", 1));
        Host.runStartedServices();
        SoapHelper soapHelper = new SoapHelper(app);
        // Asks the server directly for up to 200 waits of 20 ms, 4 s in all, while the status
        // answer still holds exactly one entry.
        for (int i = 0; i < 200 && soapHelper.getStatusTask(only().getTaskId(), only().getIP()).size() == 1; i++) {
            Thread.sleep(20);
        }

        // One pass of the service is run, but the download service it starts is not.
        Robolectric.buildIntentService(NoPlayPollService.class, NoPlayPollService.newIntent(app)).create().handleIntent();

        // Because the download was only started and not run, the item stays DOWNLOADING.
        assertEquals(FileItem.DOWNLOADING, only().getFileStatus());
        assertEquals(1, storage.loadFileItemsDownloading().size());
        assertTrue(storage.loadFileItemsProcessing().isEmpty());
        assertEquals(DownloadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theFastConversionButtonGoesToTheStoreWhichAnswersUnpaid() throws Exception {
        // With nothing owned, the store answers unpaid, so the fast button stores nothing and
        // starts no service.
        Host.share(Host.uncompressedPdf("scan.pdf", 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.fast_conversions_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(storage.loadSubscribed());
        assertTrue(storage.loadFileItems().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anOwnedFastConversionsSkuSubscribesAndUploadsWithoutTheDialog() throws Exception {
        // Makes the billing helper report the lifetime SKU as owned; the finally block resets it
        // so other tests see it unowned.
        IabHelper.setOwnedForTest("com.cyvetix.pdfcompressor.lifetime", true);
        try {
            Host.share(Host.uncompressedPdf("first.pdf", 1));
            ShadowDialog.getLatestDialog().findViewById(R.id.fast_conversions_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(app.getString(R.string.fast_conversions_owned), ShadowToast.getTextOfLatestToast());
            assertTrue(storage.loadSubscribed());
            assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            // Subscribed users skip the dialog, so the second share must leave the same dialog as
            // the latest.
            Dialog before = ShadowDialog.getLatestDialog();
            Host.share(Host.uncompressedPdf("second.pdf", 1));
            assertTrue(before == ShadowDialog.getLatestDialog());
            // No started service has run, so both files are still in the uploading list.
            assertEquals(2, storage.loadFileItemsUploading().size());
            assertNotNull(shadowOf(app).getNextStartedService());
        } finally {
            IabHelper.setOwnedForTest("com.cyvetix.pdfcompressor.lifetime", false);
        }
    }
}
