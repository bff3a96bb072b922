/*
 * Checks what PurchasesActivity and SupportedConversions show in each purchase state. The state
 * comes from PersistantStorage flags and from the static IabHelper.setOwnedForTest, which marks a
 * SKU as owned. The open helper builds a screen through its full lifecycle and idles the main
 * looper, so work posted during setup has run before visibilities are read.
 */
package com.cyvetix.pdfcompressor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvetix.pdfcompressor.Host;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.PersistantStorage;
import com.cyvetix.pdfcompressor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Reads and writes the flags the screens use, to set up a state before a screen opens or to
     * check it afterwards.
     */
    private PersistantStorage storage;

    @Before
    public void setUp() {
        storage = new PersistantStorage(Host.reset());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns one of View.VISIBLE, INVISIBLE or GONE, compared here against VISIBLE and GONE.
     */
    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * With nothing owned, the PDF-to-Word offer shows its shopping icon but no price, and the
     * all-conversions pack offer is hidden.
     */
    @Test
    public void unpaidThePurchasesScreenShowsNoPurchasesAndThePdfToWordOffer() {
        PurchasesActivity activity = open(PurchasesActivity.class);

        assertEquals(View.VISIBLE, visibility(activity, R.id.no_purchases_found));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pdf_to_word_offer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pdf_to_word_offer_shopping_icon));
        assertEquals(View.GONE, visibility(activity, R.id.pdf_to_word_offer_price));
        assertEquals(View.GONE, visibility(activity, R.id.all_conversinos_pack_offer));
    }

    @Test
    public void anOwnedLifetimeSkuShowsThePdfToWordPurchaseAndTheAllConversionsOffer() {
        // Owning this SKU counts as the PDF-to-Word purchase: its purchase row shows, its offer is
        // hidden, and the all-conversions pack offer appears with its shopping icon.
        IabHelper.setOwnedForTest("com.cyvetix.pdfcompressor.lifetime_3", true);
        try {
            PurchasesActivity activity = open(PurchasesActivity.class);

            assertEquals(View.GONE, visibility(activity, R.id.no_purchases_found));
            assertEquals(View.VISIBLE, visibility(activity, R.id.pdf_to_word_purchase));
            assertEquals(View.GONE, visibility(activity, R.id.pdf_to_word_offer));
            assertEquals(View.VISIBLE, visibility(activity, R.id.all_conversinos_pack_offer));
            assertEquals(View.VISIBLE, visibility(activity, R.id.all_conversinos_pack_offer_shopping_icon));
        } finally {
            // Reset in finally because the owned state is set through a static call and would
            // otherwise carry into later tests when an assertion fails.
            IabHelper.setOwnedForTest("com.cyvetix.pdfcompressor.lifetime_3", false);
        }
    }

    @Test
    public void tappingAnOfferWithTheStoreUnpaidLeavesEverythingLocked() {
        PurchasesActivity activity = open(PurchasesActivity.class);

        // Tapping the offer when nothing has been bought must change no stored flag and must keep
        // the no-purchases message.
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(storage.isPdfToWordUnlocked());
        assertFalse(storage.isAllConversionsUnlocked());
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_purchases_found));
    }

    @Test
    public void supportedConversionsShowPdfToWordLockedOrUnlockedAndTheOfferOpensPurchases() {
        // Locked state: the subtitle reads Locked, and the lock icon shows instead of the check.
        SupportedConversions locked = open(SupportedConversions.class);
        assertEquals("Locked", ((TextView) locked.findViewById(R.id.pdf_to_word_conversion_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(locked, R.id.pdf_to_word_conversion_lock));
        assertEquals(View.GONE, visibility(locked, R.id.pdf_to_word_conversion_check));

        // On this screen the offer only opens PurchasesActivity.
        locked.findViewById(R.id.pdf_to_word_offer).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());

        // The flag is stored before a second screen is opened, since the first screen was built in
        // the locked state.
        storage.storePdfToWordUnlocked(true);
        SupportedConversions unlocked = open(SupportedConversions.class);
        assertEquals("Unlocked", ((TextView) unlocked.findViewById(R.id.pdf_to_word_conversion_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(unlocked, R.id.pdf_to_word_conversion_check));
        assertEquals(View.VISIBLE, visibility(unlocked, R.id.all_conversinos_pack_offer));

        // Once PDF to Word is unlocked, the all-conversions offer shows and also leads to
        // PurchasesActivity.
        unlocked.findViewById(R.id.all_conversinos_pack_offer).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(unlocked).getNextStartedActivity().getComponent().getClassName());
    }
}
