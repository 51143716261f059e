package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, with Robolectric as the Android host (the README's second command):
 * mvn -q test -Dtest=Launch [-Dzip=file.zip -Ddest=folder]. It starts the launcher activity,
 * prints the device id and, given zip and dest, unzips as the game's script does. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Sends Robolectric's log, bridge messages included, to the console.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        System.out.println("device id: " + DeviceIdManager.getDeviceId(activity));

        String zip = System.getProperty("zip");
        String dest = System.getProperty("dest");
        // The unzip runs only when both properties are given. The 1 is the id that the callbacks
        // carry back.
        if (zip != null && dest != null) {
            UnzipHelper.unzipWithProgress(zip, dest, 1);
            // Waits at most 10 s for completion or an error. The result is printed only through
            // the log.
            UnzipHelperTest.awaitUnzipResult();
        }
    }
}
