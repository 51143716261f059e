package com.cocos.game;

import com.cocos.lib.JsbBridge;

/**
 * The game's bridge for reports that go to its script.
 */
public class GodSdk {

    /**
     * Created when the class loads, so getInstace needs no locking.
     */
    private static final GodSdk INSTANCE = new GodSdk();

    public static GodSdk getInstace() {
        return INSTANCE;
    }

    /**
     * Hands a crash's stack trace to the game's script.
     */
    public void app_crash(String stackTrace) {
        JsbBridge.sendToScript("app_crash", stackTrace);
    }
}
