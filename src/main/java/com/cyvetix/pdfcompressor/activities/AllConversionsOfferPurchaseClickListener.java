package com.cyvetix.pdfcompressor.activities;

/**
 * Buys the pack of all conversions.
 */
public class AllConversionsOfferPurchaseClickListener extends PdfToWordOfferPurchaseClickListener {

    private static final int REQUEST_PURCHASE_ALL_CONVERSIONS = 302;

    public AllConversionsOfferPurchaseClickListener(PurchasesActivity activity) {
        super(activity, InventoryQueryListener.SKU_ALL_CONVERSIONS, REQUEST_PURCHASE_ALL_CONVERSIONS);
    }
}
