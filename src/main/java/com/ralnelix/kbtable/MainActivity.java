/*
 * Hosts the Capacitor bridge, registers the app's two plugins, and installs a process-wide
 * uncaught-exception handler that keeps the last crash report in a static field. It also starts
 * one telemetry report on a background thread each time onCreate runs. getLastCrash gives the
 * import plugin's getLastCrash the report.
 */
package com.ralnelix.kbtable;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    // 最近一次崩溃报告（仅内存）
    private static String lastCrash = "";

    // 本页装上的崩溃记录器与它接替的上一个；销毁时换回，重建不会层层叠加
    private Thread.UncaughtExceptionHandler crashRecorder, previousHandler;

    private String appBuild() {
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases use the int versionCode.
            // Example result: "1.2 (12)".
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
            return p.versionName + " (" + code + ")";
        } catch (Throwable t) { return "(未知)"; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins are registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(EduImportPlugin.class);
        registerPlugin(KbLegacyPlugin.class);   // 旧版 localStorage 迁移
        super.onCreate(savedInstanceState);
        installCrashRecorder();
        // lastCrash lives only in static memory, so this reports only a crash recorded earlier in
        // the same process.
        reportCrashIfAny();
        // 匿名活跃遥测：后台线程上报，失败/离线吞掉，不影响启动；用户可在设置关（默认开）。
        final Context appCtx = getApplicationContext();
        new Thread(new Runnable() { public void run() { Telemetry.reportNow(appCtx); } }, "kb-telemetry").start();
    }

    /** 全局未捕获异常兜底：记录现场 + 复制到剪贴板，便于当场取证。 */
    private void installCrashRecorder() {
        // The previous handler is captured so the chain continues after recording, and so
        // onDestroy can put it back.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        previousHandler = prev;
        Thread.setDefaultUncaughtExceptionHandler(crashRecorder = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    pw.println("【极简课表 崩溃报告】");
                    pw.println("时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
                    pw.println("版本：" + appBuild());
                    pw.println("设备：" + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
                    pw.println("线程：" + t.getName());
                    pw.println("--- 堆栈 ---");
                    e.printStackTrace(pw);
                    pw.flush();
                    lastCrash = sw.toString();
                    Log.e("KbTable", lastCrash);
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clipboard gets the full report text under the label kbtable-crash.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("kbtable-crash", lastCrash));
                } catch (Throwable ignored) {}
                // Passing the exception on to the previous handler keeps the platform's normal
                // crash handling. With no previous handler, nothing further runs here.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /**
     * The previous handler is restored only while the recorder is still the default, so a handler
     * installed later by other code stays in place.
     */
    @Override
    public void onDestroy() {
        // The recorder holds this Activity, so it is taken off here and the previous handler is back.
        if (Thread.getDefaultUncaughtExceptionHandler() == crashRecorder) Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }

    /** 启动时若已有崩溃记录，记一笔告警。 */
    private void reportCrashIfAny() {
        if (lastCrash != null && !lastCrash.isEmpty()) {
            // Only the report's first line, its header, is logged.
            Log.w("KbTable", "上次崩溃已记录，可在「我的」页复制：" + lastCrash.split("\n")[0]);
        }
    }

    public static String getLastCrash() { return lastCrash; }
}
