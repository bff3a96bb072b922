/*
 * Lists the supported conversions, marks pdf-to-word as locked or unlocked, and offers the next
 * purchase. updateConversionViews runs on every onStart, after onCreate has created purchaseState,
 * so returning to the screen shows the current flags and cached prices. The offers form a chain:
 * pdf-to-word is offered until it is bought, and only then the all-conversions pack until that is
 * bought.
 */
package com.cyvetix.pdfcompressor.activities;

import android.content.BroadcastReceiver;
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
import com.cyvetix.pdfcompressor.PersistantStorage;
import com.cyvetix.pdfcompressor.R;

public class SupportedConversions extends AppCompatActivity {

    private CardView pdfToWordOffer;
    private CardView allConversionsOffer;
    private TextView pdfToWordPrice;
    private ImageView pdfToWordShoppingIcon;
    private TextView allConversionsPrice;
    private ImageView allConversionsShoppingIcon;
    private LinearLayout allConversionsLabels;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are received only while the
     * activity is started.
     */
    private BroadcastReceiver conversionNotificationReceiver = new ConversionNotificationReceiver(this);

    private PersistantStorage purchaseState;

    private ImageView pdfToWordCheck;
    private ImageView pdfToWordLock;
    private TextView pdfToWordSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_conversions);

        pdfToWordCheck = (ImageView) findViewById(R.id.pdf_to_word_conversion_check);
        pdfToWordLock = (ImageView) findViewById(R.id.pdf_to_word_conversion_lock);
        pdfToWordSubtitle = (TextView) findViewById(R.id.pdf_to_word_conversion_subtitle);

        allConversionsOffer = (CardView) findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = (CardView) findViewById(R.id.pdf_to_word_offer);
        pdfToWordPrice = (TextView) findViewById(R.id.pdf_to_word_offer_price);
        pdfToWordShoppingIcon = (ImageView) findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPrice = (TextView) findViewById(R.id.all_conversinos_pack_offer_price);
        allConversionsShoppingIcon = (ImageView) findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        allConversionsLabels = (LinearLayout) findViewById(R.id.all_conversions_labels);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        purchaseState = new PersistantStorage(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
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
        registerReceiver(conversionNotificationReceiver, intentFilter, "com.cyvetix.pdfcompressor.PRIVATE", null);
        // Refreshes on every start, not only on create, so changes made while the activity was
        // stopped appear.
        updateConversionViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(conversionNotificationReceiver);
    }


    /**
     * Example: pdf-to-word owned but all-conversions not gives the all-conversions offer, the
     * unlocked subtitle with the check mark, and hidden all-conversions labels.
     */
    public void updateConversionViews() {
        if (!purchaseState.isPdfToWordUnlocked()) {
            pdfToWordOffer.setVisibility(View.VISIBLE);
            pdfToWordOffer.setOnClickListener(new PdfToWordOfferClickListener(this));
            // Shows the cached price when ConversionDataCenter has one, and otherwise the shopping
            // icon.
            if (ConversionDataCenter.get(this).getPdfToWordPrice() != null) {
                pdfToWordPrice.setVisibility(View.VISIBLE);
                pdfToWordPrice.setText(ConversionDataCenter.get(this).getPdfToWordPrice());
            }else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            pdfToWordOffer.setVisibility(View.GONE);
            // The all-conversions offer is considered only after pdf-to-word is owned, so at most
            // one of the two offers shows at a time.
            if (!purchaseState.isAllConversionsUnlocked()) {
                allConversionsOffer.setVisibility(View.VISIBLE);
                allConversionsOffer.setOnClickListener(new AllConversionsOfferClickListener(this));
                if (ConversionDataCenter.get(this).getAllConversionsPrice() != null) {
                    allConversionsPrice.setVisibility(View.VISIBLE);
                    allConversionsPrice.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
                }else {
                    allConversionsShoppingIcon.setVisibility(View.VISIBLE);
                }
            } else {
                allConversionsOffer.setVisibility(View.GONE);
            }

        }

        // Also set the conversion textview texts
        if (purchaseState.isPdfToWordUnlocked()) {
            pdfToWordSubtitle.setText(getString(R.string.unlocked_conversion));
            pdfToWordCheck.setVisibility(View.VISIBLE);
            pdfToWordLock.setVisibility(View.GONE);
        } else {
            pdfToWordSubtitle.setText(getString(R.string.locked_conversion));
            pdfToWordCheck.setVisibility(View.GONE);
            pdfToWordLock.setVisibility(View.VISIBLE);
        }

        // The labels of the extra conversions show only with the all-conversions purchase.
        if (purchaseState.isAllConversionsUnlocked()) {
            allConversionsLabels.setVisibility(View.VISIBLE);
        } else {
            allConversionsLabels.setVisibility(View.GONE);
        }


    }


}
