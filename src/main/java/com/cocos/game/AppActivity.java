package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: installs the crash handler.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this call first; without it the activity fails with an exception.
        super.onCreate(savedInstanceState);
        // Created before it is set, so it chains to the handler that was there before.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
    }
}
