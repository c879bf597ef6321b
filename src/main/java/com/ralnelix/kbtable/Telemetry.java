/*
 * Sends an anonymous ping with a random per-install id and the version code, and stored settings
 * decide whether it may run. The settings live in one private SharedPreferences file: an enabled
 * flag that defaults to true, a notice-shown flag that defaults to false, and the install id.
 * reportNow sends only when enabled and after markNoticeShown has run. It does blocking network
 * I/O and swallows every error.
 */
package com.ralnelix.kbtable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 匿名活跃点（轻监控）：POST 一个本机随机 UUID + 版本号。
 *
 * 用户可在「设置」关闭；默认开启。失败/离线一律静默吞掉。
 */
public final class Telemetry {

    private static final String ENDPOINT = "https://stats.example/ping";
    private static final String PREFS = "kbtable.telemetry";
    private static final String K_ENABLED = "enabled";
    private static final String K_NOTICE = "noticeShown";
    private static final String K_ID = "installId";

    private Telemetry() {}

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean(K_ENABLED, true); // 默认开
    }

    public static void setEnabled(Context ctx, boolean on) {
        // apply writes to disk in the background, but the next read in this process sees the new
        // value at once.
        prefs(ctx).edit().putBoolean(K_ENABLED, on).apply();
    }

    public static boolean isNoticeShown(Context ctx) {
        return prefs(ctx).getBoolean(K_NOTICE, false);
    }

    public static void markNoticeShown(Context ctx) {
        prefs(ctx).edit().putBoolean(K_NOTICE, true).apply();
    }

    public static String installId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString(K_ID, null);
        // A standard UUID string is 36 characters long, so a missing or malformed stored id is
        // replaced and saved.
        if (id == null || id.length() != 36) {
            id = UUID.randomUUID().toString();
            p.edit().putString(K_ID, id).apply();
        }
        return id;
    }

    public static int versionCode(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) p.getLongVersionCode() : p.versionCode;
        } catch (Throwable t) {
            // Returns zero when the package lookup fails.
            return 0;
        }
    }

    /** 同步上报一笔；调用方应放到后台线程。任何失败都吞掉。 */
    public static void reportNow(Context ctx) {
        try {
            if (!isEnabled(ctx)) return;
            if (!isNoticeShown(ctx)) return; // 首次披露弹窗未展示前不上报
            // Example body: {"id":"<36-char id>","v":12}, built by joining strings.
            String json = "{\"id\":\"" + installId(ctx) + "\",\"v\":" + versionCode(ctx) + "}";
            HttpURLConnection conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            try {
                conn.setRequestMethod("POST");
                // Connecting and reading may each take up to 5 seconds before the catch swallows
                // the timeout.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                conn.getResponseCode(); // 触发请求；响应体不读
            } finally {
                // disconnect runs whether the write or the response read succeeded or threw.
                conn.disconnect();
            }
        } catch (Throwable ignored) {
        }
    }
}
