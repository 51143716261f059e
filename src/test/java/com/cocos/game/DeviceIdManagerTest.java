/*
 * Checks how DeviceIdManager.getDeviceId builds and keeps a device id, with Robolectric supplying
 * Android. Each test sets the Android id through Settings.Secure and clears or seeds the
 * SharedPreferences file "device_id_pref" to choose between a freshly made id and a kept one. The
 * expected value is recomputed here, so a change to the id's inputs or format shows up as a failed
 * comparison.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String idFor(String androidId) throws Exception {
        // The input is the Android id, a bar, then BRAND, MODEL, DEVICE and MANUFACTURER joined
        // with no separators.
        String raw = androidId + "|" + Build.BRAND + Build.MODEL + Build.DEVICE + Build.MANUFACTURER;
        byte[] digest = MessageDigest.getInstance("MD5").digest(raw.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
        // zeros, so a digest starting with a zero byte still gives 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private void clearKeptId() {
        // commit() writes synchronously, so the next getDeviceId call finds no kept id.
        context.getSharedPreferences("device_id_pref", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void idIsMd5OfAndroidIdAndBuildAndIsKept() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        String id = DeviceIdManager.getDeviceId(context);

        assertEquals(idFor("a1b2c3d4e5f60718"), id);
        // Changing the Android id after the first call must not change the result, which shows the
        // first id was stored and is reused.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertEquals(id, DeviceIdManager.getDeviceId(context));
    }

    @Test
    public void blacklistedAndroidIdGivesRandomId() throws Exception {
        for (String bad : new String[] {"9774d56d682e549c", "UnKnown"}) {
            clearKeptId();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, bad);

            String id = DeviceIdManager.getDeviceId(context);

            assertTrue(id, id.matches("[0-9a-f]{32}"));
            // The result still has the id's format but is not the hash of the blacklisted value.
            assertNotEquals(idFor(bad), id);
            clearKeptId();
            // With nothing kept, a second call gives a different id, so the id for a blacklisted
            // value is random rather than derived.
            assertNotEquals(id, DeviceIdManager.getDeviceId(context));
        }
    }

    @Test
    public void emptyKeptIdIsMadeAnew() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // An empty stored string counts as no id: the hash is computed again and written back in
        // its place.
        context.getSharedPreferences("device_id_pref", Context.MODE_PRIVATE)
                .edit().putString("device_id", "").commit();

        assertEquals(idFor("a1b2c3d4e5f60718"), DeviceIdManager.getDeviceId(context));
        assertEquals(idFor("a1b2c3d4e5f60718"), context.getSharedPreferences("device_id_pref", Context.MODE_PRIVATE)
                .getString("device_id", null));
    }
}
