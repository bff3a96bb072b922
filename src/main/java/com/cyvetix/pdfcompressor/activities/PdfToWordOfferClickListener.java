package com.cyvetix.pdfcompressor.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Opens the purchases screen, where the PDF to Word offer is bought.
 */
public class PdfToWordOfferClickListener implements View.OnClickListener {

    private final Activity activity;

    public PdfToWordOfferClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // This only opens the screen; no purchase starts here.
        activity.startActivity(new Intent(activity, PurchasesActivity.class));
    }
}
