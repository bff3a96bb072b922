package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for an Answers purchase event (see Answers): the purchase's details, logged as text.
 */
public class PurchaseEvent {
    private BigDecimal mPrice;
    private Currency mCurrency;
    private String mItemName;
    private boolean mSuccess;

    public PurchaseEvent putItemPrice(BigDecimal price) {
        mPrice = price;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mCurrency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        mItemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "Purchase " + mItemName + " " + mPrice + " " + mCurrency + " success=" + mSuccess;
    }
}
