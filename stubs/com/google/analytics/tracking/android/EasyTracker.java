/*
 * Replacement for Google Analytics v3's EasyTracker: one tracker per process, its tracking id and
 * automatic activity tracking read from the app's ga_trackingId and ga_autoActivityTracking
 * resources.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.Map;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;
    private final boolean mAutoActivityTracking;

    private EasyTracker(Context context) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        set("&tid", res.getString(res.getIdentifier("ga_trackingId", "string", pkg)));
        mAutoActivityTracking = res.getBoolean(res.getIdentifier("ga_autoActivityTracking", "bool", pkg));
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) sInstance = new EasyTracker(context.getApplicationContext());
        return sInstance;
    }

    /**
     * The Analytics v3 EasyTracker also keeps count of running activities here; this stub does
     * nothing else when automatic tracking is off.
     */
    public void activityStart(Activity activity) {
        if (!mAutoActivityTracking) return;
        Map<String, String> hit = MapBuilder.createAppView().build();
        hit.put("&cd", activity.getClass().getName());
        send(hit);
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "Activity stopped: " + activity.getClass().getName());
    }
}
