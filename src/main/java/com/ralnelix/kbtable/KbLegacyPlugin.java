/*
 * Reads the old data's raw text for migration by loading the legacy export page in a hidden
 * WebView and reading one localStorage key. readOldStorage builds the view on the UI thread.
 * Whichever comes first of page load, main-frame error, timeout or setup failure calls settle,
 * which resolves the call once and tears the view down. busy lets one read run at a time, and
 * settled stops a second answer.
 */
package com.ralnelix.kbtable;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONTokener;

/**
 * 旧版数据迁移：在一个隐藏、非 Capacitor 的 WebView 里打开老的导出页
 * （legacy-export.html），读出该源下 localStorage 中的旧数据原文，供前端做数据迁移。
 *
 * 前端契约：readOldStorage() → Promise<{ found, raw }>。
 */
@CapacitorPlugin(name = "KbLegacy")
public class KbLegacyPlugin extends Plugin {

    /** 旧导出页（旧数据存于该源的 localStorage，须按原源访问）。 */
    private static final String LEGACY_PAGE = "http://203.0.113.10:3001/legacy-export.html";
    private static final String STORAGE_KEY = "kbtable.db.v1";
    /**
     * How long the hidden page may take before the call resolves as not found; 20000 ms is twenty
     * seconds.
     */
    private static final long TIMEOUT_MS = 20000L;

    private WebView hidden;
    private Handler handler;
    /**
     * Set when a read starts and cleared in settle, so a second call made meanwhile is rejected
     * with "busy".
     */
    private boolean busy;
    /**
     * Reset for each new view and checked first in settle, so only the earliest outcome resolves
     * the call.
     */
    private boolean settled;

    @PluginMethod
    public void readOldStorage(final PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) { call.reject("no activity"); return; }
        if (busy) { call.reject("busy"); return; }
        busy = true;
        // A main-looper handler, so the timeout runs on the same thread as the WebView callbacks
        // and settle.
        handler = new Handler(Looper.getMainLooper());

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WebView wv = new WebView(activity);
                    hidden = wv;
                    settled = false;
                    WebSettings s = wv.getSettings();
                    s.setJavaScriptEnabled(true);
                    s.setDomStorageEnabled(true);          // 必须开，localStorage 靠它
                    s.setAllowFileAccess(false);
                    s.setAllowContentAccess(false);
                    wv.setVisibility(View.INVISIBLE);
                    // 挂进去 1x1，保证页面能正常执行
                    ViewGroup host = activity.findViewById(android.R.id.content);
                    if (host != null) host.addView(wv, new ViewGroup.LayoutParams(1, 1));

                    wv.setWebViewClient(new WebViewClient() {
                        @Override public void onPageFinished(final WebView view, String url) {
                            // Any later onPageFinished for the same view finds settled true and
                            // changes nothing.
                            view.evaluateJavascript(
                                "(function(){try{return localStorage.getItem('" + STORAGE_KEY + "');}catch(e){return null;}})()",
                                value -> settle(call, decode(value)));
                        }
                        @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                            if (req == null || req.isForMainFrame()) settle(call, null); // 主文档失败 → 当作没找到
                        }
                    });
                    // The timeout is posted before loading starts. settle clears it with
                    // removeCallbacksAndMessages, so a page that answers in time does not also
                    // time out.
                    handler.postDelayed(new Runnable() { public void run() { settle(call, null); } }, TIMEOUT_MS);
                    wv.loadUrl(LEGACY_PAGE);
                } catch (Throwable t) {
                    // settle is reached even if creating the WebView throws, so the JS promise
                    // still resolves, with found false.
                    settle(call, null);
                }
            }
        });
    }

    /** evaluateJavascript 返回的是 JS 值的 JSON 表示：字符串会带引号+转义，要再解一层。 */
    private static String decode(String jsValue) {
        // Example: a stored value abc arrives as the JSON text "abc", quotes included, and decodes
        // to abc. A missing key arrives as null.
        if (jsValue == null || "null".equals(jsValue)) return null;
        try {
            Object v = new JSONTokener(jsValue).nextValue();
            // A non-string value such as a number decodes to null and so reads as not found.
            return (v instanceof String) ? (String) v : null;
        } catch (Throwable t) { return null; }
    }

    private void settle(final PluginCall call, String raw) {
        if (settled) return;
        settled = true;
        busy = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        destroyHidden();

        JSObject ret = new JSObject();
        // An empty stored string gives found false and raw "".
        ret.put("found", raw != null && raw.length() > 0);
        ret.put("raw", raw == null ? "" : raw);
        try { call.resolve(ret); } catch (Throwable ignored) {}
    }

    private void destroyHidden() {
        // hidden is cleared before the view is destroyed, so a repeated call finds null and
        // returns.
        final WebView wv = hidden;
        hidden = null;
        if (wv == null) return;
        try {
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null) parent.removeView(wv);
        } catch (Throwable ignored) {}
        try { wv.stopLoading(); wv.destroy(); } catch (Throwable ignored) {}
    }
}
