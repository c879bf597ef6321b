package com.ralnelix.kbtable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Bridge for the import page. Only one import runs at a time. pending holds the most recently
 * started call, and settle resolves or rejects it once and then clears it, along with the calls
 * that it took over.
 */
@CapacitorPlugin(name = "EduImport")
public class EduImportPlugin extends Plugin {

    /** 导入会话默认超时（毫秒）。 */
    public static final long DEFAULT_TIMEOUT_MS = 600000L;

    /** 前端收到的阶段事件：{ stage } */
    public static final String EVENT_STAGE = "eduImportStage";

    private EduImportActivity current;            // 当前导入页
    /**
     * 本次导入最新的 PluginCall（resolve/reject 各只触发一次）。
     * 单 WebView 模型下整次导入只有一个会话，不需要 by-id 查表。
     */
    private PluginCall pending;
    /** Earlier calls that a grab or clickLink took over; settle answers them with the same outcome. */
    private final List<PluginCall> superseded = new ArrayList<>();

    /* ---------- 前端调用 ---------- */

    @PluginMethod
    public void importSchedule(final PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少 url");
            return;
        }
        // A second importSchedule while a call is pending is rejected instead of replacing it, so
        // the first caller keeps its call.
        if (pending != null) {
            call.reject("已有导入会话在进行中");
            return;
        }

        // allowHosts：不传则用入口 URL 的 host 推导同站
        JSONArray arr = call.getArray("allowHosts");
        final List<String> allowHosts = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String h = arr.optString(i, "");
                if (!h.isEmpty()) allowHosts.add(h);
            }
        }
        // If allowHosts is absent or every entry is empty, the entry URL's host is used. If the
        // URL has no host, the list goes out empty.
        if (allowHosts.isEmpty()) {
            String host = hostOf(url);
            if (host != null) allowHosts.add(host);
        }

        JSObject rules = call.getObject("rules");
        if (rules == null) rules = new JSObject();
        // The default is 600000 ms (10 minutes). It is read as an int and sent as a long extra.
        final int timeoutMs = call.getInt("timeoutMs", (int) DEFAULT_TIMEOUT_MS);

        // 先关掉旧页，避免叠页
        EduImportActivity old = liveActivity();
        // Both references are dropped along with the finish, so liveActivity cannot hand back the
        // page being replaced.
        if (old != null) { try { old.finish(); } catch (Throwable ignored) {} current = null; EduImportSession.activity = null; }

        // pending and the listener are set before startActivity, so the first callback from the
        // new page finds both.
        pending = call;
        EduImportSession.listener = createListener();
        Intent intent = new Intent(getContext(), EduImportActivity.class);
        intent.putExtra(EduImportActivity.EXTRA_URL, url);
        intent.putStringArrayListExtra(EduImportActivity.EXTRA_ALLOW_HOSTS, new ArrayList<>(allowHosts));
        intent.putExtra(EduImportActivity.EXTRA_RULES, rules.toString());
        intent.putExtra(EduImportActivity.EXTRA_TIMEOUT, (long) timeoutMs);
        intent.putExtra(EduImportActivity.EXTRA_DEBUG, isDebuggable());
        getContext().startActivity(intent);
    }

    @PluginMethod
    public void grab(final PluginCall call) {
        EduImportActivity act = liveActivity();
        if (act == null) { call.reject("导入页未打开"); return; }
        // A missing or null clickQuery counts as false.
        final boolean clickQuery = Boolean.TRUE.equals(call.getBoolean("clickQuery", false));
        // grab and clickLink replace pending with their own call, and the next onFinished or
        // onFailed settles that call and the one it replaced.
        if (pending != null) superseded.add(pending);
        pending = call;                             // 一次会话、一个结果，无需 by-id 查表
        if (clickQuery) {
            act.clickQueryThenGrab();
        } else {
            act.grabNow();
        }
    }

    /** 前端请求：在导入页面内按文字点一个入口（如「查看课表」）。 */
    @PluginMethod
    public void clickLink(final PluginCall call) {
        EduImportActivity act = liveActivity();
        if (act == null) { call.reject("导入页未打开"); return; }
        String keyword = call.getString("keyword", "课表");
        if (pending != null) superseded.add(pending);
        pending = call;
        act.clickByKeyword(keyword);
    }

    /** 遥测开关现状（默认开）。 */
    @PluginMethod
    public void telemetryStatus(final PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("enabled", Telemetry.isEnabled(getContext()));
        ret.put("noticeShown", Telemetry.isNoticeShown(getContext()));
        call.resolve(ret);
    }

    /** 用户在设置页切开关。 */
    @PluginMethod
    public void telemetrySetEnabled(final PluginCall call) {
        // A missing enabled flag defaults to true.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        Telemetry.setEnabled(getContext(), enabled);
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    /** 首次披露弹窗已展示 → 标记 + 立刻报到。 */
    @PluginMethod
    public void telemetryNoticeShown(final PluginCall call) {
        // apply() updates the in-memory preferences at once, so the report thread already sees the
        // notice as shown.
        Telemetry.markNoticeShown(getContext());
        final Context appCtx = getContext().getApplicationContext();
        new Thread(new Runnable() { public void run() { Telemetry.reportNow(appCtx); } },
                "kb-telemetry-first").start();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Prefers the attached reference and falls back to the session one. A finishing or destroyed
     * page counts as absent, and its references are cleared.
     */
    private EduImportActivity liveActivity() {
        EduImportActivity a = (current != null) ? current : EduImportSession.activity;
        if (a == null) return null;
        if (a.isFinishing() || a.isDestroyed()) {
            current = null;
            if (EduImportSession.activity == a) { EduImportSession.activity = null; }
            return null;
        }
        return a;
    }

    @PluginMethod
    public void close(final PluginCall call) {
        EduImportActivity act = liveActivity();
        if (act != null) { try { act.finish(); } catch (Throwable ignored) {} }
        current = null;
        EduImportSession.activity = null;   // 切断孤儿 Activity 引用
        call.resolve();
    }

    /** 清空全局 Cookie（系统级）。用于登出学校账号 / 隐私重置。 */
    @PluginMethod
    public void clearCookies(final PluginCall call) {
        // CookieManager is used on the main thread, and the call resolves only after flush.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookies(null);
                cm.flush();
                call.resolve();
            }
        });
    }

    /** 取上一次崩溃报告（空串=无崩溃），供「我的」页复制。 */
    @PluginMethod
    public void getLastCrash(final PluginCall call) {
        JSObject ret = new JSObject();
        String c = MainActivity.getLastCrash();
        ret.put("crash", c == null ? "" : c);
        // hasCrash is false for both a null and an empty report.
        ret.put("hasCrash", !(c == null || c.isEmpty()));
        call.resolve(ret);
    }

    /* ---------- Activity → JS 回调 ---------- */

    EduImportActivity.ResultListener createListener() {
        return new EduImportActivity.ResultListener() {
            // The caller's extra object is modified: stage is written into it before it is
            // emitted.
            public void onStage(String stage, JSObject extra) {
                extra.put("stage", stage);
                notifyListeners(EVENT_STAGE, extra);
            }
            public void onFinished(JSObject result) {
                // Both terminal callbacks clear the listener before settling.
                EduImportSession.listener = null;   // 终态：清 listener，杜绝跨会话串扰
                settle(result, null);
            }
            public void onFailed(String errorText) {
                EduImportSession.listener = null;
                settle(null, errorText);
            }
        };
    }

    /* ---------- 内部 ---------- */

    private void settle(JSObject result, String errorText) {
        // pending is cleared before settling, so a repeated terminal callback finds null and
        // returns. A released call is dropped. With neither result nor error, the call is rejected
        // with the generic message. Calls that pending took over are settled the same way first.
        PluginCall c = pending;
        pending = superseded.isEmpty() ? null : superseded.remove(superseded.size() - 1);
        if (pending != null) settle(result, errorText);
        if (c == null || c.isReleased()) return;
        if (errorText != null) c.reject(errorText);
        else if (result != null) c.resolve(result);
        else c.reject("导入未完成");
    }

    @Override
    public void handleOnDestroy() {
        // 插件销毁时断开所有会话侧引用，避免 Activity 被静态引用卡住无法回收。
        current = null;
        // These are static and outlive the plugin. Clearing them lets the Activity be collected.
        EduImportSession.activity = null;
        EduImportSession.listener = null;
        pending = null;
        superseded.clear();
    }

    /**
     * Returns null when the URL has no host or parsing throws.
     */
    private static String hostOf(String url) {
        try {
            return Uri.parse(url).getHost();
        } catch (Throwable t) { return null; }
    }

    private boolean isDebuggable() {
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    void attach(EduImportActivity act) { this.current = act; }
}
