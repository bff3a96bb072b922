package com.cyvetix.pdfcompressor.activities;

import com.crashlytics.android.Crashlytics;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.IabResult;
import com.cyvetix.pdfcompressor.Purchase;

/**
 * The products are not consumed; a consumption's result is only logged.
 */
public class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

    public ConsumeFinishedListener(PurchasesActivity activity) {
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Crashlytics.log("PurchasesActivity consumed " + purchase.getSku() + ": " + result.getMessage());
    }
}
