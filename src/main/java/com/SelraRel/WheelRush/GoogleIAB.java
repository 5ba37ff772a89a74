/*
 * Bridges a Unity game to in-app billing and to Facebook login and posting, acting as the Unity
 * player activity that script code calls into. Each public method starts a request through the
 * billing helper or the Facebook wrapper. The listener fields turn most outcomes into a
 * UnitySendMessage to the GoogleIABManager or FacebookManager object, carrying a SKU, a post id,
 * error text or an empty string. The billing helper, the last queried inventory, the key and the
 * debug flag are static, so they outlive any one activity instance. Start must run before other
 * billing calls, and a successful QueryInventoryAsync must come before ConsumeItem or GetPurchase;
 * onStop disposes the helper and onStart rebuilds it from the saved key.
 */
package com.SelraRel.WheelRush;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.SelraRel.googleIAB.util.IabHelper;
import com.SelraRel.googleIAB.util.IabResult;
import com.SelraRel.googleIAB.util.Inventory;
import com.SelraRel.googleIAB.util.Purchase;
import com.facebook.SessionDefaultAudience;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Feed;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

public class GoogleIAB extends UnityPlayerActivity {

    /**
     * Null before Start and after onStop, which is why each billing listener returns early when it
     * finds it null.
     */
    private static IabHelper mHelper;
    /**
     * Set only by a successful inventory query; ConsumeItem and GetPurchase read it with no null
     * check, so that query has to finish first.
     */
    private static Inventory mInventory;
    static final String TAG = "Unity";
    static final int RC_REQUEST = 10001; // Это Request Code для покупки товара, нужно для получения результатов
    /**
     * Remembered from the last Start call so onStart can rebuild the helper after onStop disposed
     * it; while it is still empty, onStart skips setup.
     */
    private static String key = "";
    /**
     * Debug-logging flag from the last Start, reapplied together with the key in onStart.
     */
    private static boolean deb = false;


    /**
     * Assigned only in onResume, so login, logout, publishing and the activity-result call all
     * rely on onResume having run first.
     */
    SimpleFacebook mSimpleFacebook;
    Permissions[] permissions = new Permissions[]{
            Permissions.BASIC_INFO
            ,Permissions.PUBLISH_ACTION
            ,Permissions.PUBLISH_STREAM
    };

    /**
     * Built as a field initializer, then installed globally in onCreate ahead of super.onCreate.
     */
    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
            .setAppId("YOUR_FACEBOOK_APP_ID")
            .setNamespace("wheelrush")
            .setPermissions(permissions)
            .setDefaultAudience(SessionDefaultAudience.FRIENDS)
            .build();


    // Listener, который срабатывает после окончания покупки
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            // Unity gets the error message on failure and the SKU on success, so the game can tell
            // which product was bought.
            if (result.isFailure()) {
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnPurchaseFail", result.getMessage());
            } else {
                Log.d(TAG, "Purchase successful.");
                // единственная задача этого метода - отправка сообщения об успешной покупке
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnPurchaseSuccess", purchase.getSku());
            }
        }
    };

    // Listener, который срабатывает после окончания потребления
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;
            // mInventory is not changed here, so GetPurchase keeps answering from the last query
            // until another query runs.
            if (result.isSuccess()) {
                // единственная задача этого метода - отправка сообщения о потреблении покупки
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnConsumptionSuccess", purchase.getSku());
            } else {
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnConsumptionFail", result.getMessage());
            }
        }
    };

    // Listener, который срабатывает после получения списка продуктов из вашего аккаунта
    IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnQueryInventoryFail", result.getMessage());
            } else {
                // Cached for ConsumeItem and GetPurchase; Unity only receives an empty string and
                // reads details through those methods.
                mInventory = inventory;
                UnityPlayer.UnitySendMessage("GoogleIABManager", "OnQueryInventorySuccess", "");
            }
        }
    };

    /**
     * Login outcomes map to FacebookManager messages with empty payloads; the reason or exception
     * only reaches the log.
     */
    SimpleFacebook.OnLoginListener onLoginListener = new SimpleFacebook.OnLoginListener() {
        @Override
        public void onFail(String reason) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLoginFail", "");
            Log.w(TAG, reason);
        }

        @Override
        public void onException(Throwable throwable) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLoginFail", "");
            Log.e(TAG, "Bad thing happened", throwable);
        }

        @Override
        public void onThinking() {
            // show progress bar or something to the user while login is happening
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLoginThinking", "");
            Log.i(TAG, "In progress");
        }

        @Override
        public void onLogin() {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLoginSuccess", "");
            Log.i(TAG, "Logged in");
        }

        // Declined permissions are only logged, so Unity receives no message in this case.
        @Override
        public void onNotAcceptingPermissions() {
            Log.w(TAG, "User didn't accept read permissions");
        }
    };

    SimpleFacebook.OnLogoutListener onLogoutListener = new SimpleFacebook.OnLogoutListener() {
        @Override
        public void onFail(String reason) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLogoutFail", "");
            Log.w(TAG, reason);
        }

        @Override
        public void onException(Throwable throwable) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLogoutFail", "");
            Log.e(TAG, "Bad thing happened", throwable);
        }

        @Override
        public void onThinking() {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLogoutThinking", "");
            Log.i(TAG, "In progress");
        }

        @Override
        public void onLogout() {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnLogoutSuccess", "");
            Log.i(TAG, "You are logged out");
        }
    };

    /**
     * Unlike login and logout, failures pass their reason text to Unity and success passes the new
     * post id.
     */
    SimpleFacebook.OnPublishListener onPublishListener = new SimpleFacebook.OnPublishListener() {

        @Override
        public void onException(Throwable throwable) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnFeedPublishFail", throwable.toString());
            Log.e(TAG, "Bad thing happened", throwable);
        }

        @Override
        public void onFail(String reason) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnFeedPublishFail", reason);
            Log.w(TAG, reason);
        }

        @Override
        public void onThinking() {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnFeedPublishThinking", "");
            Log.i(TAG, "In progress");
        }

        @Override
        public void onComplete(String postId) {
            UnityPlayer.UnitySendMessage("FacebookManager", "OnFeedPublishSuccess", postId);
            Log.i(TAG, "Published successfully. The new post id = " + postId);
        }

    };

    /**
     * The outcome arrives through onLoginListener rather than as a return value.
     */
    public void facebookLogin(){
        mSimpleFacebook.login(onLoginListener);
    }

    /**
     * Answers synchronously, unlike the other Facebook calls here.
     */
    public boolean facebookIsLogin(){
        return mSimpleFacebook.isLogin();
    }

    public void facebookLogout(){
        mSimpleFacebook.logout(onLogoutListener);
    }

    /**
     * Builds a Feed from the message, name, caption, description, picture and link arguments and
     * posts it; the outcome reaches Unity through onPublishListener.
     */
    public void facebookFeedScoreLevel(String message, String name, String caption, String description, String linkPic, String link, String score, String stage){
        Feed feed = new Feed.Builder()
                .setMessage(message)
                .setName(name)
                .setCaption(caption)
                .setDescription(description)
                .setPicture(linkPic)
                .setLink(link)
                .build();

        mSimpleFacebook.publish(feed, onPublishListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // custom facebook init
        SimpleFacebook.setConfiguration(configuration);

        // Runs after setConfiguration, so Facebook is configured before the Unity player starts
        // and before onResume calls getInstance.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Skipped on the first start, while key is still empty; after a stop, Start recreates the
        // helper that onStop disposed, using the remembered key and debug flag.
        if(!"".equals(key))
            // Init google
            Start(key, deb);
    }
//region Init - старт, инициализация отправки запросов
    public void Start(String base64EncodedPublicKey, boolean debug) {
        // Saved before setup so that onStart can repeat the same setup later.
        key = base64EncodedPublicKey;
        deb = debug;
        Log.d(TAG, "Starting IAP activity");

        // Each call creates a new helper and the static field replaces the previous one.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(debug);

        // Initialize the SDK
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "IAB setup finished.");
                // A failed setup reports OnBillingNotSupported; success reports OnBillingSupported
                // only if the helper is still set, since onStop can clear it before this callback
                // runs.
                if (!result.isSuccess()) {
                    UnityPlayer.UnitySendMessage("GoogleIABManager", "OnBillingNotSupported", "");
                }
                else{
                    // Check all for safety purposes
                    if (mHelper != null) UnityPlayer.UnitySendMessage("GoogleIABManager", "OnBillingSupported", "");
                }
            }
        });
    }

    // вызов этого метода после инициализации приводит к получению списка всех купленных товаров
    public void QueryInventoryAsync() {
        // все вызовы, которые обращаются к серверу нужно проводить асинхронно
        mHelper.queryInventoryAsync(mInventoryFinishedListener);
    }

    /**
     * Returns the helper's price text, or an empty string when it throws RemoteException or
     * JSONException, so Unity sees an empty string rather than an exception.
     */
    public String GetSkuPrice(String sku) {
        Log.d("GetPrices","trying to get price of sku.");
        try {
            return mHelper.getProductPrice(sku);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
//endregion

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Stopping IAP activity");
        // Clearing the static helper makes listeners that fire later return early; onStart builds
        // a new one.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void ConsumeItem(String sku) {
        // Looks the SKU up in the last queried inventory; an unknown SKU leads to no consume call
        // and no message to Unity.
        Purchase purchase = mInventory.getPurchase(sku);
        if (purchase != null) {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    }

    // запускает процесс покупки товара
    public void BuyItem(String sku) {
        // The empty string is the developer payload; the outcome reaches mPurchaseFinishedListener
        // once the helper handles the returned result in onActivityResult.
        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                mPurchaseFinishedListener, "");
    }

    // получить покупки
    public boolean GetPurchase(String sku) {
        // Answers from the cached inventory only, with no server call; true when that inventory
        // holds a purchase for the SKU.
        return mInventory.getPurchase(sku) != null;
    }

    /**
     * Every result is offered first to Facebook and then to the billing helper, so both flows
     * share this one callback; the billing step is skipped once onStop has cleared the helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Facebook
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, and this is the only place that sets the field the Facebook
        // methods use.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only delegates; the billing key, flag and inventory are kept in static fields, not in
        // the bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Only delegates; the billing helper has already been disposed in onStop.
        super.onDestroy();
    }
}
