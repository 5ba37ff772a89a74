/*
 * Checks the analytics hits that GoogleStatistics writes to the log under tag "GAv3". Each hit is
 * a query string of parameters, and the tests look for parameter pairs in the last record. Before
 * each test, statistics start with the launched activity, so every test begins after the view hit
 * that Start sends.
 */
package com.SelraRel.WheelRush;

import static org.junit.Assert.assertTrue;

import com.SelraRel.statistics.GoogleStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The analytics jobs, as the game's scripts call them with the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleStatisticsTest {

    @Before
    public void start() throws Exception {
        GoogleStatistics.Start(Host.launch().get());
    }

    /** The last analytics record in the log. */
    private static String lastRecord() {
        List<ShadowLog.LogItem> records = ShadowLog.getLogsForTag("GAv3");
        // Throws when nothing has been logged under the tag, so a missing hit fails the test.
        return records.get(records.size() - 1).msg;
    }

    @Test
    public void startSendsTheActivityView() {
        String hit = lastRecord();
        assertTrue(hit, hit.contains("&t=appview") && hit.contains("&cd=" + GoogleIAB.class.getName()));
        // The hit carries the tracking id exactly as it is configured.
        assertTrue(hit, hit.contains("&tid=YOUR_GA_TRACKING_ID"));
    }

    @Test
    public void sendViewSendsTheViewName() {
        GoogleStatistics.sendView("MainMenu");
        String hit = lastRecord();
        assertTrue(hit, hit.contains("&t=appview") && hit.contains("&cd=MainMenu"));
    }

    @Test
    public void sendEventSendsItsFields() {
        // The long value 120L appears in the hit as &ev=120.
        GoogleStatistics.sendEvent("level", "finished", "level_3", 120L);
        String hit = lastRecord();
        assertTrue(hit, hit.contains("&t=event") && hit.contains("&ec=level") && hit.contains("&ea=finished")
                && hit.contains("&el=level_3") && hit.contains("&ev=120"));
    }

    @Test
    public void sendTimingSendsItsFields() {
        // The timing value 4500 appears as &utt=4500, next to its category, variable and label.
        GoogleStatistics.sendTiming("level", 4500, "duration", "level_3");
        String hit = lastRecord();
        assertTrue(hit, hit.contains("&t=timing") && hit.contains("&utc=level") && hit.contains("&utt=4500")
                && hit.contains("&utv=duration") && hit.contains("&utl=level_3"));
    }

    @Test
    public void stopRecordsTheActivityStop() {
        GoogleStatistics.Stop();
        // Stop logs a plain line that names the activity class, not a hit of parameters.
        assertTrue(lastRecord(), lastRecord().contains("stopped: " + GoogleIAB.class.getName()));
    }
}
