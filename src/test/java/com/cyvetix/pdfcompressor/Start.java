/*
 * Runs the app's main flow once under Robolectric. A five-page uncompressed PDF is shared,
 * uploaded and polled until converted. Then a file holding only a cut-short PDF header is sent
 * through the same steps. The server is stopped in finally before MainActivity is built, so the
 * screen shows only what was stored.
 */
package com.cyvetix.pdfcompressor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import conversionserver.ConversionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start (README), not a test: in Robolectric as the host, with the conversion server
 * stand-in, a user shares two PDFs; then the main screen opens, its texts are printed and a
 * picture of it is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.reset();
        ConversionServer server = Host.startServer();
        try {
            Host.shareSlow(Host.uncompressedPdf("Quarterly report.pdf", 5));
            Host.runStartedServices();
            Host.pollUntilConverted();

            // Puts the broken file in the directory Host.uncompressedPdf writes into, next to the
            // other file, under a readable name.
            File broken = new File(Host.uncompressedPdf("x.pdf", 1).getParent(), "Scanned letter.pdf");
            Files.write(broken.toPath(), "%PDF-1.4 cut short".getBytes(StandardCharsets.UTF_8));
            Host.shareSlow(broken);
            Host.runStartedServices();
            Host.pollUntilConverted();
        } finally {
            server.stop();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets posted layout and list updates run before the texts are read
        // and the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers determine;
        // NATIVE graphics mode makes the draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target does not exist there.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the main screen: target/main-screen.png");
    }

    /**
     * Walks the view tree depth first and prints, in child order, each shown TextView that has
     * text; the children of every ViewGroup are still visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
