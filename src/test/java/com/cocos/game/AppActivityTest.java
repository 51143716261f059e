/*
 * Starts the app's launcher activity under Robolectric and checks that a crash on another thread
 * is logged once under the tag "UncaughtException", sent to the script as an app_crash message
 * with its stack trace, and then handed on unchanged to the handler that was the default before
 * the activity started. The test puts in its own recording handler first so the chaining can be
 * seen, and restores the earlier default afterwards so later tests keep theirs.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startInstallsCrashHandlerThatReportsAndChains() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> chained = new AtomicReference<>();
        // This must be in place before the activity starts, because the handler the activity
        // installs chains to whatever default exists at that moment.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.set(throwable));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Confirms that the manifest's launch intent points at AppActivity, so the test goes
            // through the same start as the app.
            assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
            Robolectric.buildActivity(AppActivity.class, launch).setup();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);

            RuntimeException crash = new RuntimeException("boom in worker");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // The handlers run on the dying worker thread before it ends, so once join returns
            // their effects can be checked; the 10 s limit only keeps a hung thread from stalling
            // the test.
            worker.join(10000);

            assertSame(crash, chained.get());
            assertEquals(1, ShadowLog.getLogsForTag("UncaughtException").size());
            String report = ShadowLog.getLogsForTag("JsbBridge").get(0).msg;
            // The bridge logs the event name, a space, then the text, so a stack trace that begins
            // with the exception's toString gives this prefix.
            assertTrue(report, report.startsWith("app_crash java.lang.RuntimeException: boom in worker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
