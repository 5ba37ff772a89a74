/*
 * Keeps owned purchases keyed by SKU; IabHelper fills it during a query and callers look purchases
 * up by SKU.
 */
package com.SelraRel.googleIAB.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the billing service lists as owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** The owned purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
