/*
 * Sends screen views, events and timings to Google Analytics through EasyTracker, logging each one
 * under the "Unity" tag. Start must run before any other method, because it stores the Activity
 * that every later call passes to EasyTracker.getInstance.
 */
package com.SelraRel.statistics;

import android.app.Activity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GoogleStatistics {

	/**
	 * Set only by Start and read by every other method, so one Activity is shared by all calls.
	 */
	private static Activity mActivity;

	public static void Start(Activity activity)
	{
		mActivity = activity;

		Log.d("Unity", "Starting Analytics activity");
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	public static void Stop()
	{
		Log.d("Unity", "Stopping Analytics activity");
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	public static void sendView(String view)
	{
		Log.d("Unity", "Sending Analytics view: " + view);

		// Set screen name
		Tracker tracker = EasyTracker.getInstance(mActivity);
		// The value is set on the tracker rather than in the hit map, so later events and timings
		// also carry this screen name.
		tracker.set("&cd", view);

		tracker.send(MapBuilder.createAppView().build());
	}

	public static void sendEvent(String category, String action, String label, Long value)
	{
		Log.d("Unity", "Sending Analytics event: " + category + ", " + action + ", " + label + ", " + value);
		EasyTracker.getInstance(mActivity).send(MapBuilder.createEvent(category, action, label, value).build());
	}

	public static void sendTiming(String category, long intervalInMilliseconds, String name, String label)
	{
		Log.d("Unity", "Sending Analytics timing: " + category + ", " + intervalInMilliseconds + ", " + name + ", " + label);
		EasyTracker.getInstance(mActivity).send(MapBuilder.createTiming(category, intervalInMilliseconds, name, label).build());
	}
}
