/*
 * Stand-in for the device's store (Google Play's billing service), which is not rebuilt. It sells
 * the products of a catalogue that the host fills; its purchase screen always comes back unpaid
 * (canceled), and it lists no purchase. Only a test's own call to markOwned gives it a purchase,
 * whose data it then lists with an empty signature, since it holds no key to sign with.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    /** SKU -> price text. */
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    /** SKU -> purchase data (JSON) of the purchases a test marked owned. */
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

    public InAppBillingService(Context context) {
        mContext = context;
    }

    public void putProduct(String sku, String price) {
        mCatalogue.put(sku, price);
    }

    /** For tests only: the store then holds a purchase of this SKU. */
    public void markOwned(String sku) throws JSONException {
        mOwned.put(sku, new JSONObject()
                .put("packageName", mContext.getPackageName())
                .put("productId", sku)
                .put("purchaseToken", "token." + sku + "." + System.nanoTime()));
    }

    /**
     * This always answers 0, whatever the API version or type, whereas the Play service answers
     * BILLING_UNAVAILABLE for versions or types it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESPONSE_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mCatalogue.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", mCatalogue.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle b = response(RESPONSE_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) return response(RESPONSE_ITEM_UNAVAILABLE);
        Intent screen = new Intent(mContext, PurchaseScreen.class).putExtra("ITEM_ID", sku);
        // For a product the store already holds, the Play service answers ITEM_ALREADY_OWNED and
        // gives no intent; this stub answers OK and hands the held purchase to its screen instead.
        if (mOwned.containsKey(sku)) {
            screen.putExtra("INAPP_PURCHASE_DATA", mOwned.get(sku).toString()).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle b = response(RESPONSE_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    /**
     * The type and continuationToken are ignored here, and INAPP_PURCHASE_ITEM_LIST is never set,
     * unlike the Play service, which lists the SKUs beside the data.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle b = response(RESPONSE_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return RESPONSE_OK;
            }
        }
        return RESPONSE_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    /**
     * The store's purchase screen: it takes no payment, so it answers canceled, or with the
     * purchase that the store already holds for the product.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent request = getIntent();
            if (request.hasExtra("INAPP_PURCHASE_DATA")) {
                setResult(RESULT_OK, new Intent().putExtras(request).putExtra("RESPONSE_CODE", RESPONSE_OK));
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
            }
            finish();
        }
    }
}
