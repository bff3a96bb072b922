/*
 * Handles the billing helper's inventory answer for the purchases screen. Each owned purchase goes
 * through unlock, which stores an unlocked flag in the activity's purchaseState. The prices of the
 * two known products are saved in ConversionDataCenter, and the offers are then redrawn.
 * PurchaseFinishedListener also calls unlock after a purchase.
 */
package com.cyvetix.pdfcompressor.activities;

import com.crashlytics.android.Crashlytics;
import com.cyvetix.pdfcompressor.ConversionDataCenter;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.IabResult;
import com.cyvetix.pdfcompressor.Purchase;
import com.cyvetix.pdfcompressor.iap.ProductInfo;

import java.util.List;

/**
 * Owned products unlock their conversions (any lifetime SKU PDF to Word, any businessextension
 * SKU all conversions); known prices are kept for the offers, which are then shown anew.
 */
public class InventoryQueryListener implements IabHelper.OnInventoryListener {

    /**
     * unlock matches these as prefixes of a purchase's SKU, while prices are taken only on an
     * exact match.
     */
    static final String SKU_PDF_TO_WORD = "com.cyvetix.pdfcompressor.lifetime";
    static final String SKU_ALL_CONVERSIONS = "com.cyvetix.pdfcompressor.businessextension";

    private final PurchasesActivity activity;

    public InventoryQueryListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryQueried(IabResult result, List<Purchase> owned, List<ProductInfo> products) {
        // On failure nothing is unlocked and the offers are not redrawn; the only effect is a
        // Crashlytics log line.
        if (result.isFailure()) {
            Crashlytics.log("PurchasesActivity inventory query failed: " + result.getMessage());
            return;
        }
        for (Purchase purchase : owned) {
            unlock(activity, purchase.getSku());
        }
        for (ProductInfo product : products) {
            if (SKU_PDF_TO_WORD.equals(product.getSku())) {
                ConversionDataCenter.get(activity).setPdfToWordPrice(product.getPrice());
            } else if (SKU_ALL_CONVERSIONS.equals(product.getSku())) {
                ConversionDataCenter.get(activity).setAllConversionsPrice(product.getPrice());
            }
        }
        // Runs after both loops, so the redraw sees the new unlocked flags and prices together.
        activity.updateOfferVisibility();
    }

    static void unlock(PurchasesActivity activity, String sku) {
        // This is a prefix test, so "com.cyvetix.pdfcompressor.lifetime2" would also unlock PDF to
        // Word. A SKU matching neither prefix changes nothing. Flags are only ever set to true
        // here.
        if (sku.startsWith(SKU_PDF_TO_WORD)) {
            activity.purchaseState.storePdfToWordUnlocked(true);
        } else if (sku.startsWith(SKU_ALL_CONVERSIONS)) {
            activity.purchaseState.storeAllConversionsUnlocked(true);
        }
    }
}
