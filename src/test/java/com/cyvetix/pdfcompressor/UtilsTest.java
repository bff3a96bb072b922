/*
 * Tests four Utils helpers against a reset app. They number a name that collides with saved files,
 * group found PDFs under directory headers, mark ready files whose path is gone as NOT_FOUND, and
 * turn status codes into text. Each test builds its inputs in place with two small factories for
 * FileChooserItem and FileItem.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.reset();
    }

    /**
     * The size is fixed because the tests only read the directory and the name.
     */
    private static FileChooserItem found(String directory, String name) {
        FileChooserItem item = new FileChooserItem();
        item.setDirectoryPath(directory);
        item.setFilename(name);
        item.setSize("1 KB");
        return item;
    }

    private static FileItem item(int status, String fileUri) {
        FileItem item = new FileItem();
        item.setFileStatus(status);
        item.setFileUri(fileUri);
        return item;
    }

    @Test
    public void nameCollisionNumbersTheNameUntilNoSavedFileHasIt() throws Exception {
        // Both report.pdf and report(1).pdf exist, so the first free number is 2; a name with no
        // match comes back unchanged.
        File documents = SoapHelper.getDocumentsStorageDir(app);
        assertTrue(new File(documents, "report.pdf").createNewFile());
        assertTrue(new File(documents, "report(1).pdf").createNewFile());

        assertEquals("report(2).pdf", Utils.checkForNameCollision("report.pdf", app));
        assertEquals("other.pdf", Utils.checkForNameCollision("other.pdf", app));

        // With external storage unmounted there is nowhere to check against, and the result is
        // null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(Utils.checkForNameCollision("report.pdf", app));
    }

    @Test
    public void arrangeFileChooserItemsPutsAHeaderBeforeEachDirectory() {
        ArrayList<FileChooserItem> arranged = Utils.arrangeFileChooserItems(new ArrayList<>(Arrays.asList(
                found("/a", "1.pdf"), found("/a", "2.pdf"), found("/b", "3.pdf"))));

        StringBuilder rows = new StringBuilder();
        for (FileChooserItem item : arranged) {
            rows.append(item.isShowAsDirectory() ? "[" + item.getDirectoryPath() + "]" : item.getFilename()).append(' ');
        }
        // Each run of one directory path gets a single header, followed by its files in input
        // order; an empty input gives null rather than an empty list.
        assertEquals("[/a] 1.pdf 2.pdf [/b] 3.pdf ", rows.toString());
        assertNull(Utils.arrangeFileChooserItems(new ArrayList<FileChooserItem>()));
    }

    @Test
    public void checkForMovedRenamedDeletedFilesMarksOnlyReadyFilesThatAreGone() throws Exception {
        File kept = File.createTempFile("kept", ".pdf");
        String gone = new File(kept.getParent(), "gone.pdf").getPath();
        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(
                item(FileItem.READY, kept.getPath()), item(FileItem.CONVERTING, gone), item(FileItem.READY, gone)));

        // Only the READY item whose path is missing changes; the CONVERTING item points at the
        // same missing file but stays as it is, and true reports that something was marked.
        assertTrue(Utils.checkForMovedRenamedDeletedFiles(items));
        assertEquals(FileItem.READY, items.get(0).getFileStatus());
        assertEquals(FileItem.CONVERTING, items.get(1).getFileStatus());
        assertEquals(FileItem.NOT_FOUND, items.get(2).getFileStatus());

        // A second pass finds nothing new and returns false; a FAILED item with no URI is marked
        // NOT_FOUND, and a null list returns false.
        assertFalse(Utils.checkForMovedRenamedDeletedFiles(items));
        ArrayList<FileItem> noUri = new ArrayList<>(Arrays.asList(item(FileItem.FAILED, null)));
        assertTrue(Utils.checkForMovedRenamedDeletedFiles(noUri));
        assertEquals(FileItem.NOT_FOUND, noUri.get(0).getFileStatus());
        assertFalse(Utils.checkForMovedRenamedDeletedFiles(null));
    }

    @Test
    public void getStringStatusNamesEachStatusAndNothingElse() {
        assertEquals("Uploading…", Utils.getStringStatus(FileItem.UPLOADING, app));
        assertEquals("Ready", Utils.getStringStatus(FileItem.READY, app));
        assertEquals("Already compressed", Utils.getStringStatus(FileItem.ALREADY_COMPRESSED, app));
        // Codes outside the known set, here 0 and 11, give an empty string.
        assertEquals("", Utils.getStringStatus(0, app));
        assertEquals("", Utils.getStringStatus(11, app));
    }
}
