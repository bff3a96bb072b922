/*
 * Checks how SoapHelper reports status answers. It returns null when no server answers or when the
 * server sends a SOAP fault. Otherwise it returns a list that holds one entry while the task runs,
 * and the result URL followed by SUCCEED once it ends. parseElements is also checked on two
 * literal envelopes.
 */
package com.cyvetix.pdfcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import conversionserver.ConversionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoapHelperTest {

    @Test
    public void statusAnswersAreReadAsTheirCallersExpect() throws Exception {
        Application app = Host.reset();
        SoapHelper soapHelper = new SoapHelper(app);
        String server = app.getString(R.string.conversion_server);

        // Nothing is listening yet, so the call gets no answer and returns null.
        assertNull("no server", soapHelper.getStatusTask("task-1", server));

        ConversionServer conversionServer = Host.startServer();
        try {
            assertNull("a fault", soapHelper.getStatusTask("no-such-task", server));

            // An ampersand in the name must not break the upload request, since a taskId has to
            // come back.
            String taskId = soapHelper.uploadFile("a&b.pdf", Files.readAllBytes(Host.uncompressedPdf("a.pdf", 1).toPath()), false);
            assertNotNull(taskId);
            ArrayList<String> status = soapHelper.getStatusTask(taskId, server);
            // A one-entry list means the task is still running, so this polls up to 200 times,
            // every 20 ms.
            for (int i = 0; i < 200 && status.size() == 1; i++) {
                Thread.sleep(20);
                status = soapHelper.getStatusTask(taskId, server);
            }
            assertEquals(Arrays.asList("http://127.0.0.1:" + Host.serverPort() + "/download/" + taskId, "SUCCEED"), status);
        } finally {
            conversionServer.stop();
        }

        assertEquals("PROCESSING", SoapHelper.parseElements(
                "<s:Envelope xmlns:s=\"x\"><s:Body><R><Status>PROCESSING</Status></R></s:Body></s:Envelope>").get("Status"));
        // A body holding a Fault gives null, not an empty map.
        assertNull(SoapHelper.parseElements("<s:Envelope xmlns:s=\"x\"><s:Body><s:Fault><faultstring>no</faultstring></s:Fault></s:Body></s:Envelope>"));
    }
}
