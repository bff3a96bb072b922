package com.cyvetix.pdfcompressor.activities;

import android.app.Activity;

/**
 * Opens the purchases screen too, where the pack of all conversions is bought.
 */
public class AllConversionsOfferClickListener extends PdfToWordOfferClickListener {

    public AllConversionsOfferClickListener(Activity activity) {
        super(activity);
    }
}
