package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's JsbBridge, the bridge from Java to the game's script. The engine
 * is not part of this project: each message that would reach the script is written to the log
 * (tag "JsbBridge"), the event name first, then the text.
 */
public class JsbBridge {

    private static final String TAG = "JsbBridge";

    public static void sendToScript(String eventName, String message) {
        // This stub only logs, whereas the engine's bridge delivers the event to the script.
        Log.i(TAG, eventName + " " + message);
    }
}
