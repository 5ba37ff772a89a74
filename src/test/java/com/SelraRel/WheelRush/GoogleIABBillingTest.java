/*
 * Drives the launched activity as the game's scripts do and checks the Unity messages it sends,
 * which Host reads back from the log. Each test either installs a store with Host.installStore or
 * installs none, starts billing, then calls one job. Results from the helper's background threads
 * are waited for with Host.await, because they arrive on the main looper.
 */
package com.SelraRel.WheelRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The billing jobs, as the game's scripts call them on the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIABBillingTest {
    private static final String KEY = "app-public-key";

    /** Launches the activity and sets billing up with the installed store, as the scripts begin. */
    private GoogleIAB startBilling() throws Exception {
        GoogleIAB activity = Host.launch().get();
        activity.Start(KEY, true);
        // "" means the message arrived with empty text; null would mean it did not arrive within
        // five seconds.
        assertEquals("", Host.await("OnBillingSupported"));
        return activity;
    }

    @Test
    public void startSetsBillingUp() throws Exception {
        Host.installStore("gems", "$0.99");
        startBilling();
        assertNull(Host.message("OnBillingNotSupported"));
    }

    @Test
    public void startWithoutBillingServiceIsNotSupported() throws Exception {
        // No store is installed, so no billing service resolves and setup fails at once.
        Host.launch().get().Start(KEY, false);
        assertEquals("", Host.await("OnBillingNotSupported"));
        assertNull(Host.message("OnBillingSupported"));
    }

    @Test
    public void queryInventoryKeepsWhatIsOwned() throws Exception {
        Host.installStore("gems", "$0.99");
        GoogleIAB activity = startBilling();
        activity.QueryInventoryAsync();
        assertEquals("", Host.await("OnQueryInventorySuccess"));
        // The store sells gems but nothing is marked owned, so the queried inventory has no gems
        // purchase.
        assertFalse(activity.GetPurchase("gems"));
    }

    @Test
    public void skuPriceIsTheStorePriceOrEmpty() throws Exception {
        Host.installStore("gems", "$0.99", "coins", "$1.99");
        GoogleIAB activity = startBilling();
        assertEquals("$1.99", activity.GetSkuPrice("coins"));
        // An SKU the store does not list gives "", as in getProductPrice.
        assertEquals("", activity.GetSkuPrice("unknown"));
    }

    @Test
    public void canceledPurchaseFails() throws Exception {
        Host.installStore("gems", "$0.99");
        GoogleIAB activity = startBilling();
        activity.BuyItem("gems");
        // With this store, the purchase screen answers canceled, which is reported as "User
        // canceled."
        Host.answerPurchaseScreen(activity);
        assertEquals("User canceled.", Host.message("OnPurchaseFail"));
        assertNull(Host.message("OnPurchaseSuccess"));
    }

    @Test
    public void consumingAnSkuNotInTheInventorySendsNothing() throws Exception {
        Host.installStore("gems", "$0.99");
        GoogleIAB activity = startBilling();
        activity.QueryInventoryAsync();
        Host.await("OnQueryInventorySuccess");
        activity.ConsumeItem("gems");
        // Runs any result posted to the main thread, so the two null checks show that nothing was
        // sent, not that it was late.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.message("OnConsumptionSuccess"));
        assertNull(Host.message("OnConsumptionFail"));
    }

    @Test
    public void unsignedPurchaseIsRefusedInQueryAndPurchase() throws Exception {
        InAppBillingService store = Host.installStore("gems", "$0.99");
        // Makes the store list gems as owned, with purchase data that does not verify against KEY,
        // so the query and the purchase both fail verification.
        store.markOwned("gems");
        GoogleIAB activity = startBilling();
        activity.QueryInventoryAsync();
        assertTrue(Host.await("OnQueryInventoryFail").startsWith("Signature verification failed"));

        activity.BuyItem("gems");
        Host.answerPurchaseScreen(activity);
        assertTrue(Host.message("OnPurchaseFail").startsWith("Signature verification failed"));
        assertNull(Host.message("OnPurchaseSuccess"));
    }

    @Test
    public void restartSetsBillingUpAgainOnlyAfterStart() throws Exception {
        Host.installStore("gems", "$0.99");
        // key is a static field of the activity, so its value carries over between tests in one
        // JVM unless it is reset.
        Field key = GoogleIAB.class.getDeclaredField("key");
        key.setAccessible(true);
        key.set(null, ""); // as in a new process, before the scripts call Start

        ActivityController<GoogleIAB> controller = Host.launch();
        // The key is empty, so this restart must not set billing up.
        controller.pause().stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.message("OnBillingSupported"));

        controller.get().Start(KEY, false);
        assertEquals("", Host.await("OnBillingSupported"));
        // Clears the earlier OnBillingSupported, so the await below can only see the message from
        // this restart.
        ShadowLog.clear();
        controller.stop().restart();
        assertEquals("", Host.await("OnBillingSupported"));
    }
}
