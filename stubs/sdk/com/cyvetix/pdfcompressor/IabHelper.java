package com.cyvetix.pdfcompressor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cyvetix.pdfcompressor.iap.ProductInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper and the store behind it, which can't be had here. It
 * answers as a store does for a user who has paid for nothing: setup succeeds, nothing is owned,
 * no prices are known, and a purchase flow ends in a failure result. The key is not checked.
 * Setup and inventory answers come later on the main thread, as the store's do.
 * Only a test's own call to setOwnedForTest makes a SKU owned.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final Set<String> sOwnedSkus = new HashSet<>();

	public boolean mSetupDone;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnInventoryListener
	{
		void onInventoryQueried(IabResult result, List<Purchase> owned, List<ProductInfo> products);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/** Test use only: makes the store answer that this user owns the SKU, or no longer does. */
	public static void setOwnedForTest(String sku, boolean owned)
	{
		if (owned)
			sOwnedSkus.add(sku);
		else
			sOwnedSkus.remove(sku);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
			}
		});
	}

	public void queryInventoryAsync(List<String> skus, final OnInventoryListener listener)
	{
		final List<Purchase> owned = new ArrayList<>();
		for (String sku : skus)
		{
			if (sOwnedSkus.contains(sku))
				owned.add(new Purchase(sku));
		}
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInventoryQueried(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), owned, new ArrayList<ProductInfo>());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Answers before the call returns, unlike the store, whose purchase answer comes back
		// through the activity result. So handleActivityResult here never has an answer to handle.
		if (sOwnedSkus.contains(sku))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchases are not available"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		mSetupDone = false;
	}
}
