/*
 * Stand-in for the Unity engine's receiving end of messages from Java; the engine is not rebuilt.
 * Each message is written to the log as gameObject.methodName(message) under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
