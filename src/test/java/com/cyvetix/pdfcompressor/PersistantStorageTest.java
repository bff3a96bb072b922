/*
 * Checks that PersistantStorage writes and reads a FileItem through four tables: the main list and
 * the uploading, processing and downloading lists. One item with every compared field set is
 * inserted into all four and read back. It is then updated in the main table and removed from the
 * three side tables. Finally storeFileItems replaces the main list and both items are deleted.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersistantStorageTest {

    /**
     * Joins the nine compared fields into one space-separated string, so a single assertEquals
     * checks a whole item and a failure shows every field side by side.
     */
    private static String describe(FileItem item) {
        return item.getJobID() + " " + item.getFilename() + " " + item.getFileStatus() + " " + item.getFileSize() + " "
                + item.getTaskId() + " " + item.getIP() + " " + item.getUrl() + " " + item.getFilenameNew() + " "
                + item.getConversionStartedAt();
    }

    @Test
    public void fileItemsRoundTripThroughTheFourTables() {
        PersistantStorage storage = new PersistantStorage(Host.reset());
        FileItem item = new FileItem();
        item.setJobID("job-1");
        item.setFilename("scan.pdf");
        item.setFileStatus(FileItem.CONVERTING);
        item.setFileSize(123456);
        item.setTaskId("task-1");
        item.setIP("http://127.0.0.1:8087/soap");
        item.setUrl("http://127.0.0.1:8087/download/task-1");
        item.setFilenameNew("scan(1).pdf");
        item.setConversionStartedAt(1700000000000L);
        String expected = describe(item);

        // The same object goes into all four tables, so each load must return an equal copy;
        // get(0) is enough because each table holds only this item at this point.
        storage.insertFileItem(item);
        storage.insertFileItemUploading(item);
        storage.insertFileItemProcessing(item);
        storage.insertFileItemDownloading(item);
        assertEquals(expected, describe(storage.loadFileItems().get(0)));
        assertEquals(expected, describe(storage.loadFileItemsUploading().get(0)));
        assertEquals(expected, describe(storage.loadFileItemsProcessing().get(0)));
        assertEquals(expected, describe(storage.loadFileItemsDownloading().get(0)));

        // Only the status changes; updateFileItem must write it back to the existing row, not add
        // a second one.
        item.setFileStatus(FileItem.READY);
        storage.updateFileItem(item);
        assertEquals(FileItem.READY, storage.loadFileItems().get(0).getFileStatus());

        // Removes the item from the three side tables only; the main table still holds it until
        // storeFileItems replaces that list below.
        storage.deleteFileItemUploading(item);
        storage.deleteFileItemProcessing(item);
        storage.deleteFileItemDownloading(item);
        assertTrue(storage.loadFileItemsUploading().isEmpty());
        assertTrue(storage.loadFileItemsProcessing().isEmpty());
        assertTrue(storage.loadFileItemsDownloading().isEmpty());

        FileItem other = new FileItem();
        other.setJobID("job-2");
        other.setFilename("other.pdf");
        // storeFileItems replaces the whole main list, so afterwards only job-2 is there and the
        // job-1 row is gone.
        storage.storeFileItems(new ArrayList<>(Arrays.asList(other)));
        assertEquals(1, storage.loadFileItems().size());
        assertEquals("job-2", storage.loadFileItems().get(0).getJobID());

        // Deleting job-1, which is already gone, must not fail; deleting job-2 then leaves the
        // table empty.
        storage.deleteFileItem(item);
        storage.deleteFileItem(other);
        assertTrue(storage.loadFileItems().isEmpty());
    }
}
