package com.cyvetix.pdfcompressor.activities;

import com.crashlytics.android.Crashlytics;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.IabResult;

/**
 * Once billing is set up, asks the store which of the products the user owns and what they cost.
 */
public class BillingSetupListener implements IabHelper.OnIabSetupFinishedListener {

    private final PurchasesActivity activity;

    public BillingSetupListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            Crashlytics.log("PurchasesActivity billing setup failed: " + result.getMessage());
            return;
        }
        // the screen may have been closed while setup ran
        if (activity.billingHelper != null) {
            activity.billingHelper.queryInventoryAsync(activity.productIds, activity.inventoryListener);
        }
    }
}
