package com.cyvetix.pdfcompressor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.cyvetix.pdfcompressor.receivers.NotificationReceiver;
import com.google.firebase.iid.FirebaseInstanceId;

import conversionserver.ConversionServer;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * What the tests need of the host that the device gives the app: a fresh app state, storage, the
 * manifest's receiver order, the started services run, the conversion server on its setting.
 */
public final class Host {

    /** A fresh app on a device with storage mounted and the storage permissions granted. */
    public static Application reset() {
        // Singletons kept in static fields would otherwise carry one test's database and data into
        // the next.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ConversionDataCenter.setInstance(null);
        // The Firebase token is cleared so none carries over between tests.
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "sToken", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their results are in place when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manifestReceiversLast();
        return app;
    }

    /**
     * Robolectric registers the manifest's receivers without their intent-filter priority, so
     * they would run before the receivers that screens register. This gives the two last
     * receivers the manifest's priority of -999, as Android does.
     */
    public static void manifestReceiversLast() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NotificationReceiver
                    || wrapper.broadcastReceiver instanceof NetworkNotificationReceiver) {
                // The lower priority lets ordered broadcasts reach screen receivers first, and
                // those receivers may abort them.
                wrapper.intentFilter.setPriority(-999);
            }
        }
    }

    /** Runs the services that were started, and those they start, as the device would. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Services started while the queue drains are picked up by the same loop, so chains run to
        // the end.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // IntentServices take the handleIntent path; other services get one start command
                // with flags 0 and start id 1.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).destroy();
            }
            // Work a service posted to the main thread runs before the next service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Shares the file with the app, as another app's share sheet does. */
    public static AcceptFileActivity share(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // setup takes the activity through create, start and resume, as a launch does.
        AcceptFileActivity activity = Robolectric.buildActivity(AcceptFileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shares the file as a free user who picks the slow conversion. */
    public static void shareSlow(File file) {
        share(file);
        // The free or paid choice dialog is the latest one that the share showed.
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the NoPlay poll job until the server has answered for every conversion, then the services it started. */
    public static void pollUntilConverted() throws Exception {
        PersistantStorage storage = new PersistantStorage(RuntimeEnvironment.getApplication());
        // At most 200 passes, 20 ms apart (about 4 s), stopping once nothing is processing.
        for (int i = 0; i < 200 && !storage.loadFileItemsProcessing().isEmpty(); i++) {
            Thread.sleep(20);
            // A fresh job service is built for each pass; the job parameters are null.
            Robolectric.buildService(NoPlayPollJobService.class).create().get().onStartJob(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs what the last passes started, such as the download.
        runStartedServices();
    }

    /** "scan.pdf" (job-1), in conversion on the setting's server since the given time. */
    public static void storeConverting(String taskId, long conversionStartedAt) {
        FileItem item = new FileItem();
        item.setFilename("scan.pdf");
        item.setJobID("job-1");
        item.setTaskId(taskId);
        item.setIP(RuntimeEnvironment.getApplication().getString(R.string.conversion_server));
        item.setFileStatus(FileItem.CONVERTING);
        item.setConversionStartedAt(conversionStartedAt);
        PersistantStorage storage = new PersistantStorage(RuntimeEnvironment.getApplication());
        storage.insertFileItem(item);
        // Polling reads the processing list, so the item goes into both lists.
        storage.insertFileItemProcessing(item);
    }

    /** The conversion server stand-in, on the port of the app's setting. */
    public static ConversionServer startServer() throws IOException {
        ConversionServer server = new ConversionServer(serverPort());
        server.start();
        return server;
    }

    public static int serverPort() {
        // The port part of the conversion_server setting; Uri.getPort gives -1 when the setting
        // has none.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.conversion_server)).getPort();
    }

    /** A PDF of the given pages whose content streams are not compressed. */
    public static File uncompressedPdf(String name, int pages) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (int p = 0; p < pages; p++) {
                PDPage page = new PDPage();
                document.addPage(page);
                // false turns off stream compression, so the 200 rectangles per page stay as plain
                // text.
                try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    for (int i = 0; i < 200; i++) {
                        content.addRect(10 + i, 10 + i, 100, 50);
                        content.stroke();
                    }
                }
            }
            // Saved without object compression as well, leaving the server plenty to shrink.
            document.save(file, CompressParameters.NO_COMPRESSION);
        }
        return file;
    }
}
