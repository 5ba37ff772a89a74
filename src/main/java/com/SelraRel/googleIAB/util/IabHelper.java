/*
 * Binds to the Play store's billing service, then runs four jobs on it: listing owned purchases,
 * reading a price, running a purchase screen and consuming a purchase. Call startSetup first, and
 * make other calls only after its listener reports success, because every job uses mService and
 * only onServiceConnected sets it. queryInventoryAsync and consumeAsync do their remote call on a
 * new thread and hand the result back on the main thread through post. getProductPrice and
 * launchPurchaseFlow call the service on the caller's thread. launchPurchaseFlow stores a request
 * code and listener that handleActivityResult reads later, and dispose stops all later deliveries.
 */
package com.SelraRel.googleIAB.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, version 3, for managed ("inapp") products.
 * Every purchase it hands on has had its signature verified with the app's public key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Negative codes are the helper's own failures. They stay apart from the service's response
     * codes, which start at zero.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Bundle keys and the product type used in the billing service's requests and replies; both
     * sides must use the same strings.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Results that background threads produce are posted here, so listeners of the async jobs
     * always run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile, so a dispose made on one thread is seen by the checks in post and
     * onServiceConnected.
     */
    private volatile boolean mDisposed = false;
    /**
     * Stays null until onServiceConnected sets it, and becomes null again on disconnect; every job
     * needs it set.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener track one purchase flow at a time: launchPurchaseFlow
     * sets them and handleActivityResult matches against them, so a new launch replaces the
     * previous listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holds the application context rather than the one passed in, so the service binding is
        // not tied to the lifetime of a single activity.
        mContext = ctx.getApplicationContext();
        // Decoded again on every call to verifyPurchase, which is the only reader.
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // No installed package answers the bind intent, so setup fails at once with
        // IABHELPER_BAD_RESPONSE. Nothing is bound, mServiceConn stays null, and dispose then has
        // nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose came before the connection, the setup listener is never called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // A response of 0 gives a successful result; any other value gives a failure
                    // that carries that code, for example 3 gives "Error checking for billing v3
                    // support (response 3)."
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support (response " + response + ")."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only clears the service; setup is not repeated here, so jobs need a new
                // startSetup after a disconnect.
                mService = null;
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        mDisposed = true;
        // Unbinds only when startSetup got as far as binding; a second dispose finds mServiceConn
        // null and unbinds nothing.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        // With the listener cleared, handleActivityResult returns false for any later result.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Each call starts its own thread. The result goes through post, so it is dropped when the
        // helper is disposed before delivery.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    /**
     * Pages through getPurchases and passes each page's continuation token into the next request.
     * For example, a first page that returns token "t1" and a second page that returns none make
     * two requests, after which the loop ends. A page that is not OK, or a purchase that fails
     * verification, stops the loop with that failure. The inventory keeps what was added before
     * the failure and still reaches the listener.
     */
    private IabResult queryPurchases(Inventory inventory) {
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (response " + response + ").");
                }
                ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The two lists are read as parallel: entry i of the data list is checked against
                // entry i of the signature list.
                for (int i = 0; i < dataList.size(); i++) {
                    if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for purchase " + dataList.get(i));
                    }
                    // The Purchase constructor throws JSONException when the data has no
                    // productId, which ends the query as IABHELPER_BAD_RESPONSE.
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                }
                // A null or empty token ends the loop.
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                logDebug("Continuation token: " + continueToken);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** The store's price text for this SKU, or "" when the store lists no such SKU. */
    public String getProductPrice(String sku) throws RemoteException, JSONException {
        // Calls the service on the caller's thread, and RemoteException and JSONException reach
        // the caller. For example, a details entry {"productId":"coins","price":"$1.99"} asked
        // about "coins" returns "$1.99". A null list or no matching productId returns "".
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(sku);
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList != null) {
            for (String json : detailsList) {
                JSONObject o = new JSONObject(json);
                // getString throws JSONException when an entry lacks productId or price, before
                // any later entries are checked.
                if (sku.equals(o.getString("productId"))) return o.getString("price");
            }
        }
        return "";
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is sent as the developer payload. Failures before the screen opens go
            // straight to the listener. The screen's own result arrives only when the activity
            // passes its onActivityResult arguments to handleActivityResult.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item (response " + response + ")."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored only after the service accepts the request, so a refused request leaves any
            // earlier flow's code and listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /** Handles the purchase screen's result; false when the result is not for the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code and for a helper with no pending listener,
        // including after dispose. The listener stays set after delivery, so a later result with
        // the same code reaches it as well.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        // Null data counts as IABHELPER_BAD_RESPONSE, while data without a RESPONSE_CODE extra
        // counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        // Only RESULT_OK together with response 0 reads a purchase. RESULT_CANCELED always means
        // user canceled, whatever the response. For example, RESULT_OK with null data gives
        // response -1002 and falls to "Purchase failed (response -1002)."
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try {
                // When the signature does not verify, the listener gets no Purchase, only the
                // failure.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for purchase " + purchaseData);
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else {
            result = new IabResult(response, "Purchase failed (response " + response + ").");
        }
        logDebug("Purchase result: " + result);
        // Called directly on the thread that delivered the result, not through post.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The result is dropped when the helper is disposed before post runs it.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result = consume(purchase);
            post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        try {
            // Uses the token parsed from the purchase data; Purchase sets it to "" when the data
            // has no purchaseToken.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku() + " (response " + response + ").");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /** Runs a listener call on the main thread, unless the helper has been disposed by then. */
    private void post(Runnable delivery) {
        // The disposed check runs when the task executes, not when it is posted, so a dispose in
        // between still drops the result.
        mMainHandler.post(() -> {
            if (!mDisposed) delivery.run();
        });
    }

    /** True when the signature is the app key's SHA1withRSA signature of the purchase data. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Empty or null data or signature fails without logging. The key is decoded and parsed on
        // each call. Any exception, such as malformed Base64, a bad key or a bad signature
        // encoding, is logged and counts as a failed verification, so callers only ever see true
        // or false.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform's default charset, which is UTF-8 on Android.
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Signature verification error", e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
