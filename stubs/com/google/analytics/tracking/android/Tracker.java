/*
 * Replacement for Google Analytics v3's tracker. The collection server is not reached: a hit is
 * dispatched to the log, under the tag "GAv3", with every parameter it carries.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "GAv3";
    private final Map<String, String> mParams = new TreeMap<String, String>();

    /** Keeps a parameter for every later hit. */
    public void set(String key, String value) {
        mParams.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<String, String>(mParams);
        all.putAll(hit);
        Log.i(TAG, "Hit: " + all);
    }
}
