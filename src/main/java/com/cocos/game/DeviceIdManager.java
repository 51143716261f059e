/*
 * Produces a device identifier that persists in private SharedPreferences. The first call joins
 * the Android ID with brand, model, device and manufacturer, hashes the result to MD5 hex and
 * stores it; later calls return the stored value. When the Android ID is empty or blacklisted, or
 * the lookup throws, a random UUID is used instead, so the value differs after the preferences are
 * cleared.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdManager {
    private static final String PREF_NAME = "device_id_pref";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * 获取设备唯一标识符，优先从本地缓存读取。
     * 如果未生成，则基于多个因素生成并持久化。
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String cachedId = prefs.getString(KEY_DEVICE_ID, null);
        // An empty cached string counts as missing, so a new ID is generated and overwrites it.
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        String deviceId;
        try {
            // 获取基础标识（优先 Android ID）
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // 如果 Android ID 无效，使用 UUID 替代
            String baseId;
            if (TextUtils.isEmpty(androidId) || isBadAndroidId(androidId)) {
                baseId = generateUUID();
            } else {
                baseId = androidId;
            }

            // 拼接其他设备特征
            String buildInfo = Build.BRAND
                    + Build.MODEL
                    + Build.DEVICE
                    + Build.MANUFACTURER;

            // 合并生成原始 ID
            deviceId = baseId + "|" + buildInfo;

        } catch (Exception e) {
            // 出错时 fallback 使用纯 UUID
            deviceId = generateUUID();
        }

        // 对原始 ID 取 MD5 作为最终 ID
        deviceId = md5(deviceId);

        // 缓存生成的 ID
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        return deviceId;
    }

    /**
     * 判断是否是 Android ID 的黑名单值
     */
    private static boolean isBadAndroidId(String id) {
        return "9774d56d682e549c".equals(id) || "unknown".equalsIgnoreCase(id);
    }

    /**
     * 生成纯随机 UUID 字符串
     */
    private static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 计算 MD5 十六进制摘要，失败时返回原字符串
     */
    private static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                // b & 0xff widens the signed byte to 0–255 so that negative bytes print as two hex
                // digits, for example -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return str;
        }
    }
}
