/*
 * A single test that runs every job in the order the scripts would: billing setup, query, prices,
 * purchase and consume, then the Facebook calls, then analytics, and finally a restart and
 * destroy. The log goes to standard output, so the run shows each Unity message and hit, and
 * return values are printed beside them.
 */
package com.SelraRel.WheelRush;

import com.SelraRel.statistics.GoogleStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's Unity scripts, which are not part of this project. It installs the
 * device's store, launches the app from its manifest and calls what the scripts call, printing the
 * log (every Unity message and analytics hit) and each return value. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Streams every log line, including the Unity messages and analytics hits, to standard
        // output as it is written.
        ShadowLog.stream = System.out;
        Host.installStore("gems_100", "$0.99", "coins_500", "$1.99");
        ActivityController<GoogleIAB> controller = Host.launch();
        GoogleIAB activity = controller.get();

        activity.Start("YOUR_BASE64_PUBLIC_KEY", false);
        Host.await("OnBillingSupported");
        activity.QueryInventoryAsync();
        Host.await("OnQueryInventorySuccess");
        for (String sku : new String[]{"gems_100", "coins_500", "no_such_sku"}) {
            System.out.println("GetSkuPrice(" + sku + ") = \"" + activity.GetSkuPrice(sku) + "\"");
        }
        System.out.println("GetPurchase(gems_100) = " + activity.GetPurchase("gems_100"));
        activity.BuyItem("gems_100");
        Host.answerPurchaseScreen(activity);
        activity.ConsumeItem("gems_100");

        // This publish comes before login, so it fails with "You are not logged in", as the
        // Facebook test checks.
        activity.facebookFeedScoreLevel("I scored 120", "Wheel Rush", "Level 3", "A new record",
                "http://example.com/pic.png", "http://example.com", "120", "3");
        activity.facebookLogin();
        System.out.println("facebookIsLogin() = " + activity.facebookIsLogin());
        activity.facebookFeedScoreLevel("I scored 120", "Wheel Rush", "Level 3", "A new record",
                "http://example.com/pic.png", "http://example.com", "120", "3");
        activity.facebookLogout();

        GoogleStatistics.Start(activity);
        GoogleStatistics.sendView("MainMenu");
        GoogleStatistics.sendEvent("level", "finished", "level_3", 120L);
        GoogleStatistics.sendTiming("level", 4500, "duration", "level_3");
        GoogleStatistics.Stop();

        // Clears the log, so the await below waits for the restart's own OnBillingSupported rather
        // than the earlier one.
        ShadowLog.clear();
        // Start set the key earlier, so this restart sets billing up again.
        controller.pause().stop().restart().resume();
        Host.await("OnBillingSupported");
        controller.pause().stop().destroy();
    }
}
