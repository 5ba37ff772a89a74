/*
 * Test helpers built on Robolectric shadows. installStore makes a store object the target of the
 * billing bind intent. launch builds the launcher activity from the manifest. answerPurchaseScreen
 * routes the purchase screen's result back to the activity. message and await read Unity messages
 * from the log under UnityPlayer.TAG, where each message is a line ending in ".Method(text)".
 */
package com.SelraRel.WheelRush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Android's part for the tests and the example: installs the store as the device's billing
 * service, launches the app as the launcher does, runs the store's purchase screen, and reads what
 * the code sent to Unity.
 */
final class Host {
    private Host() {
    }

    /** Installs a store selling these products (SKU, price, SKU, price, ...) as the billing service. */
    static InAppBillingService installStore(String... products) {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingService store = new InAppBillingService(app);
        // Reads arguments in pairs; for example ("gems", "$0.99", "coins", "$1.99") gives two
        // products. An odd count throws on the last, unpaired SKU.
        for (int i = 0; i < products.length; i += 2) store.putProduct(products[i], products[i + 1]);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        // Registering resolve info makes queryIntentServices non-empty, so startSetup binds
        // instead of failing at once.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // The bind delivers this store object itself as the binder. Since it is in the same
        // process, Stub.asInterface returns it as the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /** Starts the manifest's launcher activity, up to resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<GoogleIAB> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, and the cast assumes it is
        // GoogleIAB.
        Class<GoogleIAB> activity = (Class<GoogleIAB>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Shows the purchase screen that BuyItem opened and hands its result back to the activity. */
    static void answerPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The next started activity is the one the buy intent's pending intent opened.
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, screenIntent).setup().get();
        // Passes the screen's result code and intent with the request code the activity used, as
        // Android would pass them to onActivityResult.
        shadowOf(activity).callOnActivityResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The text of the last Unity message to this method, or null when none was sent. */
    static String message(String method) {
        String text = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // For method OnPurchaseFail, a line "Obj.OnPurchaseFail(User canceled.)" gives "User
            // canceled.". When several lines match, the last one wins.
            int open = item.msg.indexOf('(');
            if (item.msg.substring(0, open).endsWith("." + method)) text = item.msg.substring(open + 1, item.msg.length() - 1);
        }
        return text;
    }

    /**
     * Runs the main loop, for at most five seconds, until a Unity message to this method arrives,
     * as the helper's background work posts its results there. Null when none arrives.
     */
    static String await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling runs whatever is already posted. A background thread may post later, so the
            // loop polls every 10 ms until the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            String text = message(method);
            if (text != null || System.currentTimeMillis() > end) return text;
            Thread.sleep(10);
        }
    }
}
