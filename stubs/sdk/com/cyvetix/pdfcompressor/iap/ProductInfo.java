package com.cyvetix.pdfcompressor.iap;

/**
 * Part of the billing stand-in (see com.cyvetix.pdfcompressor.IabHelper): a SKU and the price the
 * store shows for it. The stand-in knows no prices, so it hands out none.
 */
public class ProductInfo {
    private final String mSku;
    private final String mPrice;

    public ProductInfo(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
