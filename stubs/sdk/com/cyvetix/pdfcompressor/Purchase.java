package com.cyvetix.pdfcompressor;

/**
 * Part of the billing stand-in (see IabHelper): an owned SKU.
 */
public class Purchase
{
	private final String mSku;

	public Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
