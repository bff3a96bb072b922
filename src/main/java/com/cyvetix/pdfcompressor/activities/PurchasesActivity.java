/*
 * Shows what the user has bought and offers the purchases still missing. onCreate binds the views,
 * builds the product id list, starts billing setup and creates the purchase, consume and inventory
 * listeners, each holding this activity. It then loads purchase flags from PersistantStorage and
 * calls updateOfferVisibility. That method derives every visibility from two flags, pdf-to-word
 * and all-conversions, plus prices cached in ConversionDataCenter. Purchase-flow results arrive
 * through onActivityResult and go to the billing helper first; the helper is disposed in
 * onDestroy.
 */
package com.cyvetix.pdfcompressor.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cyvetix.pdfcompressor.ConversionDataCenter;
import com.cyvetix.pdfcompressor.IabHelper;
import com.cyvetix.pdfcompressor.PersistantStorage;
import com.cyvetix.pdfcompressor.R;
import com.cyvetix.pdfcompressor.iap.ProductInfo;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity {

    /**
     * Registered in onStart and unregistered in onStop, with the same permission string used by
     * the other activities.
     */
    private BroadcastReceiver purchaseNotificationReceiver = new ConversionNotificationReceiver(this);

    PersistantStorage purchaseState;

    IabHelper billingHelper;

    IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    /**
     * A separate PurchaseFinishedListener instance from purchaseListener, even though both are the
     * same class.
     */
    IabHelper.OnIabPurchaseFinishedListener subscriptionPurchaseListener;
    IabHelper.OnConsumeFinishedListener consumeListener;

    IabHelper.OnInventoryListener inventoryListener;
    ProductInfo lifetimeProduct;
    ProductInfo businessProduct;

    /**
     * Filled by initBilling with 27 ids: 2 base ids, 15 numbered lifetime ids and 10 numbered
     * businessextension ids.
     */
    ArrayList<String> productIds = new ArrayList<>();

    private LinearLayout noPurchasesLayout;
    private LinearLayout pdfToWordPurchaseLayout;
    private LinearLayout allConversionsPurchaseLayout;
    private CardView pdfToWordOffer;
    private CardView allConversionsOffer;
    private ImageView allConversionsIcon;
    private ImageView pdfToWordIcon;
    private TextView allConversionsPrice;
    private TextView pdfToWordPrice;
    private TextView estoreText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);

        bindViews();
        initBilling();

        purchaseState = new PersistantStorage(this);
        updateOfferVisibility();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from dispose is swallowed, and the field is then nulled so the helper
            // is not used again.
            if (billingHelper != null) billingHelper.dispose();;
        } catch (Exception e) {

        }
        billingHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION");
        registerReceiver(purchaseNotificationReceiver, intentFilter, "com.cyvetix.pdfcompressor.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(purchaseNotificationReceiver);
    }

    private void bindViews() {
        noPurchasesLayout = (LinearLayout) findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = (LinearLayout) findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = (LinearLayout) findViewById(R.id.all_conversinos_purchase);
        allConversionsOffer = (CardView) findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = (CardView) findViewById(R.id.pdf_to_word_offer);
        allConversionsIcon = (ImageView) findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordIcon = (ImageView) findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPrice = (TextView) findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPrice = (TextView) findViewById(R.id.pdf_to_word_offer_price);
        estoreText = (TextView) findViewById(R.id.estore_textview);

    }

    /**
     * Must run after bindViews and before any purchase flow starts, since it creates billingHelper
     * and every listener field.
     */
    private void initBilling() {

        // Construct the list of all IAPs
        productIds = new ArrayList<>();
        productIds.add("com.cyvetix.pdfcompressor.lifetime");
        productIds.add("com.cyvetix.pdfcompressor.businessextension");

        // Adds the suffixes _1 through _15, because the loop stops before 16.
        for (int i = 1; i < 16; i++) {
            String sku = "com.cyvetix.pdfcompressor.lifetime_" + i;
            productIds.add(sku);
        }
        // Adds the suffixes _1 through _10.
        for (int i = 1; i < 11; i++) {
            String sku = "com.cyvetix.pdfcompressor.businessextension_" + i;
            productIds.add(sku);
        }

        // Initialize the helper
        billingHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Initialize Billing service
        try {
            // If setup throws, the exception is logged to Crashlytics and the activity carries on
            // with billingHelper still non-null.
            billingHelper.startSetup(new BillingSetupListener(this));
        } catch (Exception mException) {
            Crashlytics.logException(mException);
        }


        purchaseListener = new PurchaseFinishedListener(this);

        subscriptionPurchaseListener = new PurchaseFinishedListener(this);

        consumeListener = new ConsumeFinishedListener(this);

        inventoryListener = new InventoryQueryListener(this);
    }


    /**
     * Works out each view from the two flags. With neither flag, the no-purchases notice, the
     * pdf-to-word offer and the store text show. With pdf-to-word only, its purchase row, the
     * all-conversions offer and the store text show. With all-conversions only, its purchase row,
     * the pdf-to-word offer and the store text show. With both, both purchase rows show and no
     * offer or store text does.
     */
    public void updateOfferVisibility() {
        // Show the "no purchases" notice if the user did not purchase anything
        if (!purchaseState.isAllConversionsUnlocked() && !purchaseState.isPdfToWordUnlocked()) {
            noPurchasesLayout.setVisibility(View.VISIBLE);
        } else {
            noPurchasesLayout.setVisibility(View.GONE);
            if (purchaseState.isPdfToWordUnlocked()) {
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            }
            if (purchaseState.isAllConversionsUnlocked()) {
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                allConversionsPurchaseLayout.setVisibility(View.GONE);
            }
        }
        if (!purchaseState.isPdfToWordUnlocked()) {
            pdfToWordOffer.setVisibility(View.VISIBLE);
            // Shows the cached price when ConversionDataCenter has one, and otherwise shows the
            // shopping icon.
            if (ConversionDataCenter.get(this).getPdfToWordPrice() != null) {
                pdfToWordPrice.setVisibility(View.VISIBLE);
                pdfToWordPrice.setText(ConversionDataCenter.get(this).getPdfToWordPrice());
            }else {
                pdfToWordIcon.setVisibility(View.VISIBLE);
            }
            pdfToWordOffer.setOnClickListener(new PdfToWordOfferPurchaseClickListener(this));
        } else {
            pdfToWordOffer.setVisibility(View.GONE);
            pdfToWordOffer.setOnClickListener(null);

        }
        // Also check the all conversions offer visibility
        // "Pdf to word" is unlocked and "all conversions" is locked
        if (!purchaseState.isAllConversionsUnlocked() && purchaseState.isPdfToWordUnlocked()) {
            pdfToWordOffer.setVisibility(View.GONE);
            pdfToWordOffer.setOnClickListener(null);

            allConversionsOffer.setVisibility(View.VISIBLE);
            estoreText.setVisibility(View.VISIBLE);
            if (ConversionDataCenter.get(this).getAllConversionsPrice() != null) {
                allConversionsPrice.setVisibility(View.VISIBLE);
                allConversionsPrice.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
            }else {
                allConversionsIcon.setVisibility(View.VISIBLE);
            }
            allConversionsOffer.setOnClickListener(new AllConversionsOfferPurchaseClickListener(this));
        } else {
            allConversionsOffer.setVisibility(View.GONE);
            allConversionsOffer.setOnClickListener(null);
        }
        // "All conversions" is unlocked
        if (purchaseState.isAllConversionsUnlocked()) {
            allConversionsOffer.setVisibility(View.GONE);
            estoreText.setVisibility(View.VISIBLE);
        }

        // This last block decides estoreText on its own: it is hidden only when both purchases are
        // owned, which overrides the earlier settings.
        if (purchaseState.isAllConversionsUnlocked() && purchaseState.isPdfToWordUnlocked()) {
            estoreText.setVisibility(View.GONE);
            pdfToWordOffer.setVisibility(View.GONE);
            allConversionsOffer.setVisibility(View.GONE);
        } else {
            estoreText.setVisibility(View.VISIBLE);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



}
