/*
 * Starts the billing purchase flow for one SKU when the offer is tapped, and the activity's
 * purchaseListener gets the result. The public constructor fixes the PDF to Word SKU and its
 * request code; the package one takes any pair.
 */
package com.cyvetix.pdfcompressor.activities;

import android.view.View;

/**
 * Buys the PDF to Word conversion.
 */
public class PdfToWordOfferPurchaseClickListener implements View.OnClickListener {

    /**
     * Passed to launchPurchaseFlow as the request code for this SKU's purchase.
     */
    private static final int REQUEST_PURCHASE_PDF_TO_WORD = 301;

    private final PurchasesActivity activity;
    private final String sku;
    private final int requestCode;

    public PdfToWordOfferPurchaseClickListener(PurchasesActivity activity) {
        this(activity, InventoryQueryListener.SKU_PDF_TO_WORD, REQUEST_PURCHASE_PDF_TO_WORD);
    }

    PdfToWordOfferPurchaseClickListener(PurchasesActivity activity, String sku, int requestCode) {
        this.activity = activity;
        this.sku = sku;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        activity.billingHelper.launchPurchaseFlow(activity, sku, requestCode, activity.purchaseListener, null);
    }
}
