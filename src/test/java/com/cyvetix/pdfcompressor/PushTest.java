/*
 * Drives the push path end to end against a local ConversionServer that takes uploads and token
 * registrations. Each test hands MyFirebaseMessagingService or MyFirebaseInstanceIDService an
 * Intent carrying the extras a push would carry. Results arrive asynchronously, so waitFor polls a
 * condition while idling the main looper. The tests then read the outcome from PersistantStorage,
 * the notification manager, the job scheduler and the alarm manager.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import conversionserver.ConversionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Push messages and token refreshes, delivered as the host delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private PersistantStorage storage;
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's tasks or
     * tokens.
     */
    private ConversionServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.reset();
        storage = new PersistantStorage(app);
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tries up to 200 times with a 20 ms sleep, about four seconds, and idles the main looper each
     * round so posted work runs; the final assert fails the test if the condition never became
     * true.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Builds the service directly with the result, status and taskId extras and runs one
     * onStartCommand, so the message arrives without any push transport.
     */
    private void push(String result, String status, String taskId) {
        Intent message = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("result", result).putExtra("status", status).putExtra("taskId", taskId);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private void refreshToken(String token) throws Exception {
        Intent refresh = new Intent(app, MyFirebaseInstanceIDService.class).putExtra("token", token);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        // Waits until the server has recorded the token, so callers can assert on getTokens
        // straight away.
        waitFor(() -> server.getTokens().contains(token));
    }

    @Test
    public void aSucceedPushEndsTheFileReadyThroughTheDownload() throws Exception {
        refreshToken("token-1");
        File pdf = Host.uncompressedPdf("scan.pdf", 2);
        Host.shareSlow(pdf);
        Host.runStartedServices();
        FileItem item = storage.loadFileItems().get(0);
        SoapHelper soapHelper = new SoapHelper(app);
        // A two-entry status answer means the server has finished: index 0 is the result URL and
        // index 1 the status, the layout SoapHelperTest checks.
        waitFor(() -> soapHelper.getStatusTask(item.getTaskId(), item.getIP()).size() == 2);

        push(soapHelper.getStatusTask(item.getTaskId(), item.getIP()).get(0), "SUCCEED", item.getTaskId());
        // The succeed push queues a download service, which runs only when Host.runStartedServices
        // is called.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Host.runStartedServices();

        assertEquals(FileItem.READY, storage.loadFileItems().get(0).getFileStatus());
        // The saved file must be smaller than the uncompressed input, which shows the compressed
        // result was downloaded and stored.
        assertTrue(new File(storage.loadFileItems().get(0).getFileUri()).length() < pdf.length());
    }

    @Test
    public void aSucceedPushKeepsAResultUrlWithACommaWhole() throws Exception {
        Host.storeConverting("task-8", System.currentTimeMillis());
        // The comma in the query must survive the push, so the whole URL, not a piece cut at the
        // comma, has to reach the downloading table.
        String url = "http://127.0.0.1:" + Host.serverPort() + "/download/task-8?name=scan,v2.pdf";

        push(url, "SUCCEED", "task-8");
        waitFor(() -> !storage.loadFileItemsDownloading().isEmpty());

        assertEquals(url, storage.loadFileItemsDownloading().get(0).getUrl());
    }

    @Test
    public void aFailedPushEndsTheFileFailedWithANotification() throws Exception {
        Host.storeConverting("task-7", System.currentTimeMillis());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A failed push carries an empty result; exactly one notification is expected, and the
        // stored status becomes FAILED.
        push("", "FAILED", "task-7");
        waitFor(() -> shadowOf(manager).size() == 1);

        assertEquals(FileItem.FAILED, storage.loadFileItems().get(0).getFileStatus());
    }

    @Test
    public void aRefreshedTokenReachesTheServerAndUploadsThenWaitForPushes() throws Exception {
        refreshToken("token-2");
        assertEquals(Arrays.asList("token-2"), server.getTokens());

        Host.shareSlow(Host.uncompressedPdf("scan.pdf", 1));
        Host.runStartedServices();

        assertEquals(FileItem.CONVERTING, storage.loadFileItems().get(0).getFileStatus());
        // After the upload no JobScheduler job is pending and exactly one alarm is set, while the
        // file stays CONVERTING until a push arrives.
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
