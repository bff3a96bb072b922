package com.cyvetix.pdfcompressor.activities;

import com.crashlytics.android.Crashlytics;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.IabResult;
import com.cyvetix.pdfcompressor.Purchase;

/**
 * A bought product unlocks its conversions. When the store says it is owned already, the
 * inventory is asked again, which unlocks what the user owns.
 */
public class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

    private final PurchasesActivity activity;

    public PurchaseFinishedListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A success without purchase details falls through to the branches below.
        if (result.isSuccess() && info != null) {
            InventoryQueryListener.unlock(activity, info.getSku());
            activity.updateOfferVisibility();
        } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // Ownership then arrives through inventoryListener, which unlocks the products and
            // updates the offers.
            activity.billingHelper.queryInventoryAsync(activity.productIds, activity.inventoryListener);
        } else {
            // Any other result is only logged; nothing is unlocked.
            Crashlytics.log("PurchasesActivity purchase failed: " + result.getMessage());
        }
    }
}
