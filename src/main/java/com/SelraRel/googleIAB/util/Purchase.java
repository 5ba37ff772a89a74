/*
 * Parses the purchase JSON once, when constructed. It keeps the raw text and signature for
 * toString, and the SKU and token for lookups and consumption.
 */
package com.SelraRel.googleIAB.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its purchase data (JSON) and that data's signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: invalid JSON or a missing productId throws JSONException.
        mSku = o.getString("productId");
        // purchaseToken is optional, and optString gives "" when it is absent.
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson + " signature: " + mSignature;
    }
}
