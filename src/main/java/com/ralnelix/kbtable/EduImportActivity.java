/*
 * Runs a WebView in which the user signs in to a school's academic system, then pulls schedule
 * data out of the page and hands it to the ResultListener held in EduImportSession. onCreate reads
 * the intent extras, checks the entry host against the allow list, builds the views and starts
 * both the first load and an overall timeout. The WebViewClient gates navigation by host and
 * scheme, falls back from https to http for the cleartext hosts, and for those hosts fetches main
 * documents itself so it can inject a request hook. Each finished page goes through onPageLoaded,
 * which detects login and schedules a probe. Grabbing tries captured API responses, then the best
 * table, then the whole page. The busy flag serializes script chains, and the settled flag records
 * that a result has already been reported.
 */
package com.ralnelix.kbtable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在 WebView 里打开学校教务系统，用户自己登录后抓回课表内容（接口响应 / 表格 / 整页），
 * 通过 ResultListener 回传给 App。站外链接会被拦截。
 */
public class EduImportActivity extends Activity {

    /**
     * Intent extra keys read once in onCreate: the entry URL, the allowed hosts as a string
     * ArrayList, the rules as a JSON string, the timeout in milliseconds and the debug flag.
     */
    public static final String EXTRA_URL = "entryUrl";
    public static final String EXTRA_ALLOW_HOSTS = "allowHosts";
    public static final String EXTRA_RULES = "rules";
    public static final String EXTRA_TIMEOUT = "timeoutMs";
    public static final String EXTRA_DEBUG = "debug";

    /**
     * The caller must set this callback in EduImportSession.listener before starting the activity,
     * because onCreate finishes at once when it is null. onStage can fire several times (loggedIn,
     * needManual), while onFinished or onFailed report the outcome.
     */
    public interface ResultListener {
        /** mode: ajax | dom | page；data.raw 为 JSON 字符串 */
        void onFinished(JSObject data);
        void onFailed(String reason);
        /** 阶段通知：loggedIn | needManual | extracted */
        void onStage(String stage, JSObject data);
    }

    /**
     * Hosts whose https addresses are turned into http. This happens in preferCleartext before
     * loads, in the error handler after connect failures, in the main-document fetch in
     * shouldInterceptRequest, and in the error page's "open with http" link. Subdomains match as
     * well (see isCleartextHost).
     */
    private static final String[] CLEARTEXT_RETRY_HOSTS = new String[] {
        "jwgl.mju.edu.cn"
    };

    private ResultListener listener;
    /**
     * These views are created in buildLayout and stay null until onCreate gets past its entry
     * checks, which is why status, showLocation and evalJson test for null.
     */
    private WebView webView;
    private ProgressBar progress;
    private TextView statusBar;
    private TextView locationBar;

    /**
     * Configuration copied from the intent in onCreate. allowHosts never holds null or empty
     * entries, and rules falls back to an empty object when the extra is missing or is not valid
     * JSON.
     */
    private String entryUrl = "";
    private final List<String> allowHosts = new ArrayList<>();
    private JSONObject rules = new JSONObject();
    /**
     * Used when the caller passes no timeout extra; the same default is given to getLongExtra.
     */
    private long timeoutMs = EduImportPlugin.DEFAULT_TIMEOUT_MS;
    private boolean debugEnabled = false;

    private boolean loggedIn = false;       // 是否已判定为登录完成
    private boolean settled = false;        // 是否已回调结果
    /**
     * Set while a probe or grab script chain is in flight, so overlapping button presses and the
     * delayed sniff don't start a second chain. Each JS callback clears it before moving on or
     * handing over.
     */
    private boolean busy = false;
    private boolean clickTried = false;     // 已自动尝试过点进课表
    private boolean showingNotice = false;  // 正在显示本地说明页（不再报错）
    /**
     * Checked by onCreateWindow; when false, new-window requests from the page are refused and the
     * page stays where it is.
     */
    private boolean showPopups = true;
    private String lastLoadedUrl = "";      // 最近一次加载的地址
    /**
     * Holds the last main-frame failure recorded by failWithPage, plus the last subresource
     * failure from rememberResourceError. copyDiagnostics prints them, and lastErrorCode 0 means
     * no main-frame failure has happened yet.
     */
    private String lastErrorUrl = "";
    private String lastErrorDesc = "";
    private int lastErrorCode = 0;
    private String lastResourceError = "";
    private String userAgent = "";          // 代拉主文档用；WebView 设置只能在主线程读
    private final List<String> events = new ArrayList<>();   // 诊断：最近一段导入事件流水（复制诊断信息时带上）

    /**
     * Builds "versionName (versionCode)". On API 28 and later it uses the long version code; older
     * releases read the int field. Any lookup failure returns a fixed placeholder, so the layout
     * and the diagnostics code never see an exception from here.
     */
    private String appBuild() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            long vc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
            return pi.versionName + " (" + vc + ")";
        } catch (Throwable t) {
            return "(未知)";
        }
    }

    /**
     * Appends "type  host  [extra]" to the event list and keeps only the newest 40 by removing
     * from the front, so a 41st event drops entry 0. Only the host goes into the list. The debug
     * log line also carries the full URL, and it is written only when the debug extra was set.
     */
    private void logEvent(String type, String url, String extra) {
        String h = safeHost(url);
        String line = type + "  " + h + (extra == null || extra.isEmpty() ? "" : "  [" + extra + "]");
        events.add(line);
        while (events.size() > 40) events.remove(0);
        if (debugEnabled) Log.d("KbTable", line + "   " + safe(url));
    }

    /**
     * Main-thread handler for the timeout, the delayed sniff and grab steps, the popup teardown
     * and status updates from background threads. onDestroy clears every callback still pending on
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted once in onCreate with timeoutMs, and removed by deliver and fail. If it fires after a
     * result was reported, fail ignores it.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() { fail("导入超时，请检查网络后重试"); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        entryUrl = safe(getIntent().getStringExtra(EXTRA_URL));
        ArrayList<String> hosts = getIntent().getStringArrayListExtra(EXTRA_ALLOW_HOSTS);
        // Null and empty host entries are skipped; the remaining strings are stored as given and
        // lowercased only at match time.
        if (hosts != null) for (String h : hosts) if (h != null && !h.isEmpty()) allowHosts.add(h);
        try {
            String rs = safe(getIntent().getStringExtra(EXTRA_RULES));
            // A malformed rules string is dropped rather than failing the import; the default
            // login rule below is then added to the empty object.
            rules = rs.isEmpty() ? new JSONObject() : new JSONObject(rs);
        } catch (Throwable t) { rules = new JSONObject(); }
        // When the caller gives no login rule, a default is inserted. onPageLoaded reads its
        // notHost value to decide whether the loaded page is still the sign-in page.
        if (!rules.has("login")) {
            try {
                JSONObject login = new JSONObject();
                login.put("notHost", "authserver.mju.edu.cn");
                JSONArray loggedInHosts = new JSONArray();
                loggedInHosts.put("i.mju.edu.cn");
                loggedInHosts.put("mju.edu.cn");
                login.put("host", loggedInHosts);
                rules.put("login", login);
            } catch (Throwable ignored) {}
        }
        timeoutMs = getIntent().getLongExtra(EXTRA_TIMEOUT, EduImportPlugin.DEFAULT_TIMEOUT_MS);
        debugEnabled = getIntent().getBooleanExtra(EXTRA_DEBUG, false);
        // The listener is static session state set by the caller. Reading it once here means a
        // later change to EduImportSession.listener does not reach this activity.
        listener = EduImportSession.listener;

        // The entry URL must be non-empty and its host must match the allow list, either exactly
        // or as a subdomain. Otherwise the listener gets one failure and the activity closes
        // before any view exists. finish() then reports nothing more, because fail has already set
        // settled.
        if (entryUrl.isEmpty() || !matchesAny(hostOf(entryUrl))) {
            fail("入口地址不合法或不在允许的域名内");
            finish();
            return;
        }

        // With no listener, nothing could receive a result. The status call does nothing here
        // because statusBar is not built yet, and the activity closes.
        if (listener == null) { status("导入会话已失效，请返回 App 重新发起导入"); finish(); return; }
        // Lets code outside the activity reach the running instance. onDestroy clears it only if
        // it still points at this instance.
        EduImportSession.activity = this;

        setContentView(buildLayout());
        setupWebView();
        // WebView content debugging follows the debug extra; this static setting applies to every
        // WebView in the process.
        WebView.setWebContentsDebuggingEnabled(debugEnabled);

        status("正在打开学校教务系统…");
        // The first load uses the http form for cleartext hosts. The timeout then starts counting
        // and covers the whole sign-in and grab, not a single page.
        webView.loadUrl(preferCleartext(entryUrl));
        main.postDelayed(timeoutRunnable, timeoutMs);
    }

    @Override protected void onDestroy() {
        // Pending callbacks are dropped first, so no delayed sniff, grab, popup teardown or
        // timeout touches the WebView after it is destroyed. The view is detached from its parent
        // before stopLoading and destroy.
        main.removeCallbacksAndMessages(null);
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.stopLoading();
            webView.destroy();
        }
        if (EduImportSession.activity == this) EduImportSession.activity = null;
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView history first, stepping through notice pages and earlier pages.
        // Only on the first page does it close the activity through finish().
        if (webView != null && webView.canGoBack()) webView.goBack();
        else finish();
    }

    /**
     * Every exit path ends here: the close button, back on the first page, and the onCreate
     * checks. If no result was reported yet, the listener gets a single failure and settled blocks
     * any later report.
     */
    @Override public void finish() {
        if (!settled) {
            settled = true;
            if (listener != null) listener.onFailed("导入页已关闭");
        }
        super.finish();
    }

    // ───────────────────────── 布局 ─────────────────────────

    private static final int COLOR_HEADER = 0xFF3B3329;
    private static final int COLOR_HINT = 0xFF6B6152;
    private static final int COLOR_HINT_BG = 0xFFF3EDE2;
    private static final int COLOR_LOCATION = 0xFF8A9099;
    private static final int COLOR_LOCATION_BG = 0xFFFFFFFF;

    /**
     * Builds the screen in code: a header with title and close button, a 3 dp progress bar, a
     * status line, a location line, a build line, the WebView, and a bottom bar with four buttons.
     * It assigns progress, statusBar, locationBar and webView, which the rest of the class depends
     * on.
     */
    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(COLOR_HEADER);
        header.setPadding(dp(12), dp(10), dp(6), dp(10));
        TextView title = new TextView(this);
        title.setText("登录你自己学校的教务系统");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(this);
        close.setText("关闭");
        close.setAllCaps(false);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        header.addView(close);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Horizontal bar with a maximum of 100, matching the 0–100 progress values that
        // onProgressChanged passes on.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        statusBar = new TextView(this);
        statusBar.setText("账号与密码不会经过本应用，课表只保存在你的手机里。");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusBar.setTextColor(COLOR_HINT);
        statusBar.setBackgroundColor(COLOR_HINT_BG);
        statusBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        locationBar = new TextView(this);
        locationBar.setText("准备打开…");
        locationBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        locationBar.setTextColor(COLOR_LOCATION);
        locationBar.setBackgroundColor(COLOR_LOCATION_BG);
        locationBar.setPadding(dp(12), dp(3), dp(12), dp(3));
        locationBar.setSingleLine(true);
        locationBar.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        root.addView(locationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView buildLine = new TextView(this);
        buildLine.setText("导入组件 v" + appBuild() + " · 学校教务仅支持明文(http)：公共 WiFi 下建议改用手机流量");
        buildLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        buildLine.setTextColor(COLOR_LOCATION);
        buildLine.setBackgroundColor(COLOR_LOCATION_BG);
        buildLine.setPadding(dp(12), 0, dp(12), dp(3));
        root.addView(buildLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        // Height 0 with weight 1 lets the WebView area take all the space left after the
        // fixed-height bars above and below.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        webView = new WebView(this);
        content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setPadding(dp(6), dp(8), dp(6), dp(8));
        bottom.setBackgroundColor(COLOR_HINT_BG);
        // "帮我找课表" runs discoverAndGrab with status text shown, and "抓取本页" skips detection and
        // grabs right away. The two copy buttons only put text on the clipboard.
        bottom.addView(makeBarButton("帮我找课表", new Runnable() { public void run() { discoverAndGrab(false); } }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(makeBarButton("抓取本页", new Runnable() { public void run() { grabNow(); } }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(makeBarButton("复制诊断信息", new Runnable() { public void run() { copyDiagnostics(); } }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(makeBarButton("复制崩溃日志", new Runnable() { public void run() { copyCrashLog(); } }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return root;
    }

    /**
     * Copies the text from MainActivity.getLastCrash to the clipboard. A null or empty log only
     * changes the status line, and a clipboard failure just reports that copying failed.
     */
    private void copyCrashLog() {
        String log = MainActivity.getLastCrash();
        if (log == null || log.isEmpty()) { status("没有崩溃记录"); return; }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("kbtable-crash", log));
            status("崩溃日志已复制，粘贴发我即可");
        } catch (Throwable t) {
            status("复制失败");
        }
    }

    /**
     * Wraps the Runnable in a click listener and gives all bar buttons the same text size and
     * mixed-case labels.
     */
    private Button makeBarButton(String text, final Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return b;
    }

    /**
     * Builds a plain-text report from current state: time, app build, the location bar text, the
     * last failure URL, code and system text, the login flag, the last subresource failure and the
     * event list. It then puts the report on the clipboard. When lastErrorCode is 0, the reason
     * line says no error occurred instead of calling explainError.
     */
    private void copyDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("【极简课表 导入诊断】\n");
        sb.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append("\n");
        sb.append("应用版本：").append(appBuild()).append("\n");
        sb.append("当前页：").append(locationBar != null ? locationBar.getText() : "").append("\n");
        sb.append("失败页：").append(safe(lastErrorUrl)).append("\n");
        sb.append("原因：").append(lastErrorCode == 0 ? "（本次未出错）" : explainError(lastErrorCode)).append("\n");
        sb.append("系统信息：").append(safe(lastErrorDesc)).append("\n");
        sb.append("已登录：").append(loggedIn ? "是" : "否").append("\n");
        if (!lastResourceError.isEmpty()) sb.append("子资源失败：").append(lastResourceError).append("\n");
        sb.append("\n--- 事件流水（最近 ").append(events.size()).append(" 条）---\n");
        if (events.isEmpty()) sb.append("（无）\n");
        else for (int i = 0; i < events.size(); i++) sb.append(i + 1).append(". ").append(events.get(i)).append("\n");
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("kbtable-diagnostics", sb.toString()));
            status("诊断信息已复制（含 " + events.size() + " 条事件），粘贴发我即可");
        } catch (Throwable t) {
            status("复制失败，请手动记下失败页：" + safe(lastErrorUrl));
        }
    }

    // ───────────────────────── 浏览器 ─────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Turns on scripts, DOM storage and multiple windows, and turns off file and content URI
        // access. The user agent gets a "KbTable/<build>" suffix and is copied into userAgent,
        // because shouldInterceptRequest runs off the main thread and sends it with its own
        // requests.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setUserAgentString(s.getUserAgentString() + " KbTable/" + appBuild());
        userAgent = s.getUserAgentString();

        // Cookies, third-party ones included, are accepted, so the session set during sign-in is
        // sent with later pages and can be read back by the main-document fetch.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                if (progress != null) progress.setProgress(newProgress);
            }
            // Camera, microphone and other page permission requests are always denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            // Popups are never shown. A hidden WebView receives the new window, and as soon as it
            // starts or tries to open a real address, that address is loaded in the main WebView
            // and the popup is destroyed 800 ms later. Returning false tells WebView that no
            // window was created.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (!showPopups || resultMsg == null) return false;
                Object transportObj = resultMsg.obj;
                if (!(transportObj instanceof WebView.WebViewTransport)) return false;
                final WebView mainView = webView;
                final WebView popup = new WebView(EduImportActivity.this);
                popup.getSettings().setJavaScriptEnabled(true);
                popup.getSettings().setDomStorageEnabled(true);
                CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);
                popup.setWebViewClient(new WebViewClient() {
                    // Makes sure only the first real address is handed over, since
                    // shouldOverrideUrlLoading, onPageStarted and onPageFinished can all fire for
                    // the same navigation.
                    private boolean handedOff = false;
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl() != null ? request.getUrl().toString() : null;
                        handOff(url); return true;
                    }
                    @Override public void onPageStarted(WebView view, String url, Bitmap icon) { handOff(url); }
                    @Override public void onPageFinished(WebView view, String url) { handOff(url); }
                    private void handOff(String url) {
                        // about:, data: and javascript: addresses carry no page to move, so the
                        // popup keeps waiting for its first real address.
                        if (handedOff || url == null || url.isEmpty() || url.startsWith("about:")
                            || url.startsWith("data:") || url.startsWith("javascript:")) return;
                        handedOff = true;
                        logEvent("弹窗转交", url, "");
                        if (mainView != null) mainView.loadUrl(preferCleartext(url));
                        // Teardown is posted to the main handler rather than done inside the
                        // popup's own callback; onDestroy's removeCallbacksAndMessages drops it if
                        // the activity goes first.
                        main.postDelayed(new Runnable() {
                            @Override public void run() {
                                try { popup.stopLoading(); } catch (Throwable ignored) {}
                                try { popup.destroy(); } catch (Throwable ignored) {}
                            }
                        }, 800);
                    }
                });
                // Handing the popup over through the transport and sending the message completes
                // the window creation that the page asked for.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) transportObj;
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Routes navigation by scheme and host. The app's own kbtable: links from local notice
            // pages go back, or reload the entry when there is no history. Other non-web schemes
            // are blocked. Allowed hosts load normally, and any other host is replaced by a local
            // notice page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String scheme = request.getUrl().getScheme();
                // Clearing showingNotice before going back lets errors on the next real page be
                // reported again.
                if ("kbtable".equals(scheme)) { showingNotice = false; if (view.canGoBack()) view.goBack(); else view.loadUrl(preferCleartext(entryUrl)); return true; }
                if (scheme != null && !"http".equals(scheme) && !"https".equals(scheme)) {
                    logEvent("非网页协议", url, scheme);
                    // Returning true stops the WebView from loading the link; the status line is
                    // the only visible reaction.
                    status("已交给系统处理：" + scheme + " 链接"); return true;
                }
                String host = hostOf(url);
                if (matchesAny(host)) return false;   // 放行，由 WebView 自己打开
                logEvent("已拦截站外", url, "不在白名单");
                status("已拦截站外链接：" + safeHost(url));
                // showingNotice is raised before the notice page loads, so error and SSL callbacks
                // from the abandoned navigation don't replace the notice with an error page.
                showingNotice = true;
                view.loadDataWithBaseURL(null, outsidePage(url), "text/html", "UTF-8", null);
                return true;
            }

            // Records real page addresses, leaving out data: and about: notice pages, and re-runs
            // the hook script through evaluateJavascript. The hook returns early when
            // window.__kbTap already exists, so repeated runs add nothing, and its result is
            // discarded.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null && !url.startsWith("data:") && !url.startsWith("about:")) {
                    lastLoadedUrl = url;
                    showingNotice = false;   // 真实页面开始加载，解除说明页状态
                    logEvent("打开", url, "");
                }
                showLocation(url);
                evalJson(SCRIPT_HOOK_XHR, new JsonCallback() { public void onResult(JSONObject r) {} });
            }

            // Only real page loads move the import forward. Local notice and error pages stop
            // here, so they never count as a signed-in page.
            @Override public void onPageFinished(WebView view, String url) {
                if (url != null && !url.isEmpty() && !url.startsWith("data:") && !url.startsWith("about:")) {
                    lastLoadedUrl = safe(url);
                    showLocation(url);
                    onPageLoaded(url);
                }
            }

            // Subresource failures are only remembered for diagnostics. A main-frame failure of
            // type host lookup, connect, timeout or unknown first gets retried over http (see
            // below); every other failure, or one with no http alternative, shows the local error
            // page.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (showingNotice || request == null) return;
                String url = request.getUrl() != null ? request.getUrl().toString() : "";
                if (url.startsWith("data:")) return;
                int code = error != null ? error.getErrorCode() : -1;
                String desc = error != null ? String.valueOf(error.getDescription()) : "";
                if (!request.isForMainFrame()) {
                    logEvent("子资源失败", url, explainError(code));
                    rememberResourceError(url, code, desc);
                    return;
                }
                logEvent("主页失败", url, explainError(code) + " / " + desc);
                if (code == ERROR_HOST_LOOKUP || code == ERROR_CONNECT || code == ERROR_TIMEOUT || code == ERROR_UNKNOWN) {
                    String cleartextUrl = preferCleartext(url);
                    if (!cleartextUrl.equals(url)) {
                        status("https 连不上（学校该端口校外未开放），改用 http 重试…");
                        // Errors from the interrupted load are ignored while showingNotice is set;
                        // onPageStarted of the retry clears it.
                        showingNotice = true;
                        view.loadUrl(cleartextUrl);
                        return;
                    }
                    String entryCleartext = preferCleartext(entryUrl);
                    // If the failing URL already is the http entry, retrying it again would loop,
                    // so the error page is shown instead.
                    if (!entryCleartext.equals(entryUrl) && !entryCleartext.equals(url)) {
                        status("https 连不上，回到 http 入口重试…");
                        showingNotice = true;
                        view.loadUrl(entryCleartext);
                        return;
                    }
                }
                failWithPage(url, code, desc);
            }

            // Statuses of 400 and above are logged for every frame, but only a main-frame one
            // becomes the error page. The code is stored as -100 minus the status, so explainError
            // can tell it apart from WebView codes: 404 becomes -504, and explainError's default
            // branch turns that back into 404.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (showingNotice || request == null) return;
                int code = errorResponse != null ? errorResponse.getStatusCode() : 0;
                String url = request.getUrl() != null ? request.getUrl().toString() : "";
                if (code >= 400) logEvent(request.isForMainFrame() ? "HTTP失败" : "子资源HTTP", url, "HTTP " + code);
                if (request.isForMainFrame() && code >= 400) {
                    failWithPage(url, -100 - code,
                        "HTTP " + code + " " + (errorResponse != null ? errorResponse.getReasonPhrase() : ""));
                }
            }

            // Certificate errors are never accepted, because the handler is always cancelled. The
            // event is logged with host and primary error, and the error page shows the SSL
            // warning block. While a notice page is up, the handler is cancelled without logging.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (showingNotice) { handler.cancel(); return; }
                int primary = -1;
                String host = null;
                try {
                    if (error != null) {
                        primary = error.getPrimaryError();
                        if (error.getUrl() != null) host = Uri.parse(error.getUrl()).getHost();
                    }
                } catch (Throwable ignored) {}
                logEvent("SSL错误", error != null ? error.getUrl() : "", (host == null ? "" : host) + " primary=" + primary);
                handler.cancel();
                failWithPage(error != null ? error.getUrl() : "", ERROR_FAILED_SSL_HANDSHAKE,
                    (host != null ? host + " · " : "") + sslReason(primary));
            }

            // 明文名单内的主文档 GET 由本地代拉：把 https 地址改写成 http，并注入接口钩子。
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView background thread, and status() posts to the main thread when
                // called from here. Every path that returns null, including any exception, lets
                // WebView load the request itself.
                if (request == null) return null;
                try {
                    if (!request.isForMainFrame()) return null;      // 只代拉主文档
                    if (!"GET".equalsIgnoreCase(request.getMethod())) return null; // 只处理 GET
                    String url = request.getUrl().toString();
                    String host = hostOf(url);
                    // Only main-frame GETs to a cleartext host or its subdomains are fetched here.
                    // Form POSTs, subresources and all other hosts go to WebView unchanged.
                    if (host == null || !isCleartextHost(host)) return null;

                    // The request is repeated with the WebView's user agent and its current
                    // cookies for this URL; this connection does not use WebView's cookie store on
                    // its own.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(15000);
                    conn.setInstanceFollowRedirects(false); // 保留 3xx，让浏览器接管跳转
                    conn.setRequestProperty("User-Agent", userAgent);
                    conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);

                    int code = conn.getResponseCode();
                    if (code >= 300) { conn.disconnect(); return null; } // 3xx/4xx 交给 WebView 自己处理
                    String contentType = conn.getContentType();
                    if (contentType == null) contentType = "";
                    if (!contentType.toLowerCase().contains("html")) { conn.disconnect(); return null; } // 只处理 HTML 主文档

                    // Set-Cookie headers from the response are written into CookieManager, so a
                    // session cookie issued on this page is sent with later WebView requests.
                    for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
                        if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String c : h.getValue()) CookieManager.getInstance().setCookie(url, c);
                    // The body is read up to about 512 KiB, so a larger page is cut off at that
                    // point.
                    byte[] body = readAll(conn.getInputStream(), 512 * 1024);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "text/html; charset=UTF-8");
                    // The charset comes from the Content-Type parameter, with quotes and later
                    // parameters stripped; "text/html; charset=\"GBK\"; x=1" gives GBK, and no
                    // parameter gives UTF-8. The page is decoded with it and always re-encoded as
                    // UTF-8, which matches the headers built above. An unknown charset throws and
                    // falls through to WebView.
                    int cs = contentType.toLowerCase().indexOf("charset=");
                    String charset = cs < 0 ? "UTF-8" : contentType.substring(cs + 8).split(";")[0].replace("\"", "").trim();
                    String html = new String(body, charset);
                    String rewritten = rewriteHttpsToHttp(html);
                    if (!rewritten.equals(html)) status("已改用明文 http 打开（该校 443 校外不通）· 公共 WiFi 下建议改用流量");
                    String hooked = injectXhrHook(rewritten);
                    String finalHtml = hooked.isEmpty() ? " " : hooked;
                    // The response always reports 200 OK, since redirects and error statuses were
                    // returned to WebView earlier.
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                        new ByteArrayInputStream(finalHtml.getBytes("UTF-8")));
                } catch (Throwable ignored) {
                    return null; // 拉取失败一律放行给 WebView
                }
            }
        });
    }

    /**
     * 明文兜底的 HTML 改写：把明文名单内域名的 https 地址（含 JSON 转义与 URL 编码形式）改成 http。
     * 只改写名单内的域名，不动其他地址。
     */
    private String rewriteHttpsToHttp(String html) {
        // For each cleartext host, replaces five spellings of its https prefix: plain,
        // JSON-escaped with "\/", percent-encoded with literal or %2E dots, and double-escaped.
        // For example, "https%3A%2F%2Fh" becomes "http%3A%2F%2Fh". Matching is plain,
        // case-sensitive substring replacement.
        for (String host : CLEARTEXT_RETRY_HOSTS) {
            html = html
                .replace("https://" + host, "http://" + host)
                .replace("https:\\/\\/" + host, "http:\\/\\/" + host)
                .replace("https%3A%2F%2F" + host, "http%3A%2F%2F" + host)
                .replace("https%3A%2F%2F" + host.replace(".", "%2E"), "http%3A%2F%2F" + host.replace(".", "%2E"))
                .replace("https:\\\\/\\\\/" + host, "http:\\\\/\\\\/" + host);
        }
        return html;
    }

    /** 分块读入，读满约 maxBytes 后停止，返回实际读到的字节。 */
    private static byte[] readAll(InputStream in, int maxBytes) throws Exception {
        // Reads in 8 KiB chunks while the running total is below maxBytes, so the result can pass
        // maxBytes by less than one chunk. With 512 KiB, the loop stops once 64 full chunks are
        // buffered. It also ends when read returns 0 or -1, and errors from close are ignored.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0, n;
        while ((n = in.read(buf)) > 0 && total < maxBytes) {
            out.write(buf, 0, n);
            total += n;
        }
        try { in.close(); } catch (Throwable ignore) {}
        return out.toByteArray();
    }

    /**
     * 把 XMLHttpRequest + fetch 钩子以 <script> 注入到 HTML 里（<head> 之后，找不到就放 <html> 之后或最前面），
     * 已含 __kbTap 的页面不重复注入。
     */
    private static String injectXhrHook(String html) {
        // Looks for the insertion point without regard to case: just after the '>' of the first
        // "<head", else after "<html", else at position 0. In "<html><head><title>" the script
        // lands between "<head>" and "<title>". A page whose text already contains __kbTap is
        // returned unchanged, so the hook is never added twice.
        if (html == null || html.isEmpty()) return html;
        if (html.contains("__kbTap")) return html; // 已注
        int insertAt = -1;
        // 优先插在 <head> 之后
        int head = indexOfIgnoreCase(html, "<head");
        if (head >= 0) {
            int gt = html.indexOf('>', head);
            if (gt > 0) insertAt = gt + 1;
        }
        // 退一步插在 <html> 之后
        if (insertAt < 0) {
            int htmlTag = indexOfIgnoreCase(html, "<html");
            if (htmlTag >= 0) {
                int gt = html.indexOf('>', htmlTag);
                if (gt > 0) insertAt = gt + 1;
            }
        }
        // 实在找不到就放到最前面
        if (insertAt < 0) insertAt = 0;
        // The hook keeps up to 40 responses between 20 and 400000 characters whose URL or first
        // 2000 characters match its pattern. It stores the URL cut to 300 characters and the text
        // cut to 300000, and drops the oldest entry when the list grows past 40.
        String script = "<script>" + SCRIPT_HOOK_XHR + "</script>";
        return html.substring(0, insertAt) + script + html.substring(insertAt);
    }

    /**
     * Lowercases both strings with Locale.ROOT, so the search does not depend on the device
     * language.
     */
    private static int indexOfIgnoreCase(String haystack, String needle) {
        return haystack.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    /** 钩住 XMLHttpRequest 与 fetch，把像课表数据的响应存到 window.__kbTap（最多 40 条）。 */
    private static final String SCRIPT_HOOK_XHR = "(function () {\n" +
        "  if (window.__kbTap) return;\n" +
        "  window.__kbTap = { list: [], max: 40 };\n" +
        "  function look(u, t) {\n" +
        "    try {\n" +
        "      if (!t) return;\n" +
        "      if (t.length < 20 || t.length > 400000) return;\n" +
        "      var probe = t.slice(0, 2000);\n" +
        "      if (/[\\u8bfe]|kcmc|xskbcx|jcs|zcd|kbList|\u5468[\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u65e5\u5929]/.test(probe + u)) {\n" +
        "        window.__kbTap.list.push({ u: String(u).slice(0, 300), t: t.slice(0, 300000) });\n" +
        "        if (window.__kbTap.list.length > window.__kbTap.max) window.__kbTap.list.shift();\n" +
        "      }\n" +
        "    } catch (e) {}\n" +
        "  }\n" +
        "  try {\n" +
        "    var XO = XMLHttpRequest.prototype.open;\n" +
        "    XMLHttpRequest.prototype.open = function (m, u) {\n" +
        "      this.__kbUrl = u;\n" +
        "      this.addEventListener('load', function () {\n" +
        "        try { look(this.__kbUrl, this.responseText); } catch (e) {}\n" +
        "      });\n" +
        "      return XO.apply(this, arguments);\n" +
        "    };\n" +
        "  } catch (e) {}\n" +
        "  try {\n" +
        "    var OF = window.fetch;\n" +
        "    if (OF) {\n" +
        "      window.fetch = function (input, init) {\n" +
        "        var u = (typeof input === 'string') ? input : (input && input.url);\n" +
        "        return OF.apply(this, arguments).then(function (res) {\n" +
        "          try { res.clone().text().then(function (t) { look(u, t); }); } catch (e) {}\n" +
        "          return res;\n" +
        "        });\n" +
        "      };\n" +
        "    }\n" +
        "  } catch (e) {}\n" +
        "  return 'hooked';\n" +
        "})();";

    /** 读取页面（及同源 iframe）里钩子已记录的课表接口响应。 */
    private void readAjaxTap(JsonCallback cb) {
        // Goes through evalJson, so cb receives null when the WebView is gone or the value is not
        // a JSON object.
        evalJson(SCRIPT_READ_TAP, cb);
    }

    /**
     * Returns {ok, count, items}, where items joins the top window's list with lists from up to 8
     * same-origin iframes. Frames whose contentDocument cannot be read are skipped, and callers
     * act only on count greater than 0.
     */
    private static final String SCRIPT_READ_TAP = "(function () {\n" +
        "  try {\n" +
        "    var list = [];\n" +
        "    var tap = window.__kbTap;\n" +
        "    if (tap && tap.list) list = list.concat(tap.list);\n" +
        "    // 同源 iframe 里如果也装了钩子（或页面自己注入过），一并取回\n" +
        "    try {\n" +
        "      var fs = document.querySelectorAll('iframe');\n" +
        "      for (var i = 0; i < fs.length && i < 8; i++) {\n" +
        "        var d = null;\n" +
        "        try { d = fs[i].contentDocument; } catch (e) { d = null; }\n" +
        "        if (!d) continue;\n" +
        "        var w = null;\n" +
        "        try { w = d.defaultView; } catch (e) { w = null; }\n" +
        "        if (w && w.__kbTap && w.__kbTap.list && w.__kbTap.list.length) list = list.concat(w.__kbTap.list);\n" +
        "      }\n" +
        "    } catch (e) {}\n" +
        "    if (!list.length) return JSON.stringify({ ok: true, count: 0, items: [] });\n" +
        "    return JSON.stringify({ ok: true, count: list.length, items: list });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";

    // ───────────────────────── 页面事件 ─────────────────────────

    private void showLocation(String url) {
        // Shows the URL without its http or https scheme, cut to 52 characters plus "…". A
        // 60-character remainder keeps its first 52 characters, and the TextView's middle ellipsis
        // trims further if the line is still too wide.
        if (url == null || locationBar == null) return;
        String clean = url.replaceFirst("^https?://", "");
        if (clean.length() > 52) clean = clean.substring(0, 52) + "…";
        locationBar.setText(clean);
    }

    // 每次页面加载完成都会走到这里：
    //  1) 仍在登录页时给出提示
    //  2) 否则判定为已登录，稍后扫一遍当前页是否已是课表
    private void onPageLoaded(String url) {
        // Once a result has been reported, later page loads change nothing.
        if (settled) return;
        String host = hostOf(url);

        // 仍停在登录域名
        String loginNotHost = "";
        // The rule is read on every load, so a login rule from the caller replaces the default. A
        // missing or malformed rule leaves notHost empty, which skips this check.
        try { JSONObject login = rules.optJSONObject("login"); if (login != null) loginNotHost = login.optString("notHost", ""); } catch (Throwable ignored) {}
        if (!loginNotHost.isEmpty() && loginNotHost.equalsIgnoreCase(host)) {
            status("请登录：账号密码与验证码都在学校页面上填写");
            return;
        }
        // 仍在 authserver（含验证码补填）
        if (host != null && host.contains("authserver")) {
            status("请完成统一身份认证（含验证码）");
            return;
        }

        // The first page that passes both checks marks the sign-in as done and sends a single
        // loggedIn stage with that page's URL; later loads skip this block.
        if (!loggedIn) {
            loggedIn = true;
            status("已登录。请自己点开「课表」，再点下面的「抓取本页」");
            if (listener != null) {
                JSObject payload = new JSObject();
                payload.put("finalUrl", url);
                listener.onStage("loggedIn", payload);
            }
        }

        // 已进系统：稍后检查当前页是否就是课表
        if (!busy && !settled) {
            main.postDelayed(new Runnable() { @Override public void run() { sniffSchedulePage(); } }, 900);
        }
    }

    /** 只判断当前页是否已是课表，是就直接抓取。 */
    private void sniffSchedulePage() {
        // Runs SCRIPT_PROBE, which reports a schedule only for a table in the page or in up to 8
        // same-origin iframes with at least 5 rows and both a weekday match and a period match. On
        // a match it grabs; otherwise it calls autoGrabIfSchedule, which grabs only when the hook
        // has captured responses.
        if (busy || settled) return;
        busy = true;
        evalJson(SCRIPT_PROBE, new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                // busy is cleared before grabNow, which sets it again; if it were still set,
                // grabNow would return at once.
                busy = false;
                if (r != null && r.optBoolean("hasSchedule")) {
                    status("这一页就是课表，正在抓取…");
                    grabNow();
                } else {
                    autoGrabIfSchedule();
                }
            }
        });
    }

    /** 查找并抓取：当前页是课表就抓；否则按关键词点一次入口；仍找不到就回报候选入口。 */
    void discoverAndGrab(final boolean silent) {
        // silent hides the status texts but still sends needManual. A schedule table leads to
        // grabNow. Otherwise the keyword of the first candidate link is clicked, at most once per
        // activity because clickTried never resets. With no keyword, or after that click was used,
        // the listener gets title, URL, candidate links and iframe sources.
        if (busy || settled) return;
        busy = true;
        if (!silent) status("正在页面里查找课表…");
        evalJson(SCRIPT_PROBE, new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                busy = false;
                // A null result means evaluation failed or the WebView is gone. busy is already
                // cleared, so the user can press the button again.
                if (r == null) { if (!silent) status("页面还没准备好，请稍后再试"); return; }
                if (r.optBoolean("hasSchedule")) { grabNow(); return; }
                if (!clickTried) {
                    clickTried = true;
                    String kw = r.optString("bestKeyword", "");
                    // If the click navigates, the new page passes through onPageLoaded again,
                    // whose delayed probe may then find the table.
                    if (!kw.isEmpty()) { status("发现「" + kw + "」入口，正在打开…"); clickByKeyword(kw); return; }
                }
                if (!silent) status("没找到课表入口，请手动点开课表页面，再点「抓取本页」");
                if (listener != null) {
                    JSObject dbg = new JSObject();
                    dbg.put("title", r.optString("title", ""));
                    dbg.put("url", r.optString("url", ""));
                    try { dbg.put("candidates", r.optJSONArray("candidates")); dbg.put("frames", r.optJSONArray("frames")); } catch (Throwable ignored) {}
                    listener.onStage("needManual", dbg);
                }
            }
        });
    }

    /** 抓取本页课表：优先取钩子已记录的接口响应；拿不到再抓 HTML 表格 / 整页。 */
    void grabNow() {
        // Tries three steps in order: captured API responses (mode ajax), then the best table
        // (dom), then the whole page (page). busy stays set across the whole chain and is cleared
        // by whichever step ends it.
        if (busy) return;
        busy = true;
        status("正在抓取课表内容…");
        // 第一道：直接读钩子记录的接口响应，有就直接回传
        readAjaxTap(new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                // A null or failed tap result counts as 0, so any script error falls through to
                // table grabbing.
                int cnt = (r != null) ? r.optInt("count", 0) : 0;
                if (cnt > 0) {
                    logEvent("捕获接口", lastLoadedUrl, cnt + " 条");
                    busy = false; deliver("ajax", r); return;
                }
                // 第二道：抓 HTML（表格 / 整页）
                grabByTable();
            }
        });
    }

    /** 先抓最像课表的表格（至少两行）；不行再抓整页 HTML 与正文文字。 */
    private void grabByTable() {
        // SCRIPT_GRAB_TABLE scores every table in the page and in up to 8 same-origin iframes as
        // rows times first-row cells, plus 500 when a weekday match appears. It returns the
        // highest scorer as cell text with rowspan and colspan. For example, a 7×8 table with
        // weekday text scores 556 and beats a plain 20×10 table at 200.
        evalJson(SCRIPT_GRAB_TABLE, new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                if (r != null && r.optBoolean("ok")) {
                    JSONArray rows = r.optJSONArray("rows");
                    // A winning table must have at least two rows; a one-row winner, or no table
                    // at all, falls through to the page grab.
                    if (rows != null && rows.length() > 1) { busy = false; deliver("dom", r); return; }
                }
                // SCRIPT_GRAB_PAGE returns the page's outer HTML cut to 260000 characters, and the
                // body text of the page and its frames joined with separators and cut to 80000. It
                // also returns the HTML of up to 12 tables with at least 3 rows per document. An
                // empty html field ends the session through fail.
                evalJson(SCRIPT_GRAB_PAGE, new JsonCallback() {
                    @Override public void onResult(JSONObject r2) {
                        busy = false;
                        if (r2 != null && !r2.optString("html", "").isEmpty()) deliver("page", r2);
                        else fail("没能读取到页面内容");
                    }
                });
            }
        });
    }

    /** 若钩子已记录到接口响应，自动开始抓取。 */
    private void autoGrabIfSchedule() {
        // Only starts a grab. When nothing was captured it leaves busy untouched and does nothing,
        // and the user has to act.
        if (busy) return;
        readAjaxTap(new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                if (r != null && r.optInt("count", 0) > 0) {
                    logEvent("自动捕获接口", lastLoadedUrl, r.optInt("count", 0) + " 条");
                    grabNow();
                }
            }
        });
    }

    /** 按关键词点一次页面上的入口。 */
    void clickByKeyword(final String keyword) {
        // The keyword goes into SCRIPT_CLICK as a JSON string literal through JSONObject.quote, so
        // its quotes and backslashes are escaped; the fallback adds plain quotes around it. The
        // script clicks the first a, li, span or div[onclick] whose text contains the keyword or
        // whose href contains it in any case. It skips matches whose text is longer than 40
        // characters.
        String js;
        try {
            js = SCRIPT_CLICK.replace("__KW__", JSONObject.quote(keyword));
        } catch (Throwable t) {
            js = SCRIPT_CLICK.replace("__KW__", "\"" + keyword + "\"");
        }
        evalJson(js, new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                if (r != null && r.optBoolean("clicked")) status("已打开「" + r.optString("text", "") + "」，等待加载…");
                else status("没找到该入口，请手动点开课表页面");
            }
        });
    }

    /** 点进课表后，自动点一次「查询 / 检索 / 搜索」再抓。 */
    void clickQueryThenGrab() {
        // The script clicks the first button, input, link, span or div whose trimmed text is at
        // most 8 characters and equals one of its query words, with whitespace ignored. After a
        // click, the grab waits 2500 ms for results to render; without a match it grabs at once.
        if (busy) return;
        evalJson(SCRIPT_CLICK_QUERY, new JsonCallback() {
            @Override public void onResult(JSONObject r) {
                if (r != null && r.optBoolean("clicked")) {
                    status("已点「" + r.optString("text", "查询") + "」，等课表加载…");
                    main.postDelayed(new Runnable() { public void run() { grabNow(); } }, 2500);
                } else {
                    grabNow();   // 没有查询按钮（已经直接显示课表），直接抓
                }
            }
        });
    }

    // ───────────────────────── 回传 ─────────────────────────

    private void deliver(String mode, JSONObject data) {
        // With no listener it returns before marking anything. Otherwise it sets settled, stops
        // the timeout, and sends the extracted stage followed by onFinished. The result holds ok,
        // mode, the script result serialized into raw, and that result's url and title. If
        // building or passing the result throws, onFailed is sent instead, and settled stays true.
        if (listener == null) return;
        settled = true;
        main.removeCallbacks(timeoutRunnable);
        status("已抓到内容，正在返回 App…");
        try {
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("mode", mode);
            result.put("raw", data.toString());
            result.put("finalUrl", data.optString("url", ""));
            result.put("title", data.optString("title", ""));
            if (listener != null) { listener.onStage("extracted", result); listener.onFinished(result); }
        } catch (Throwable t) {
            String msg = String.valueOf(t.getMessage());
            logEvent("回传失败", lastLoadedUrl, msg);
            if (listener != null) listener.onFailed("抓到内容但回传失败：" + msg + "（页面可能过大，可改用「抓取本页」重试）");
            status("回传失败：" + msg);
        }
    }

    /**
     * Reports a failure at most once through this path. The first call wins, and a later fail, the
     * timeout or finish() no longer reach the listener.
     */
    private void fail(String reason) {
        if (settled) return;
        settled = true;
        main.removeCallbacks(timeoutRunnable);
        if (listener != null) listener.onFailed(reason);
        status(reason);
    }

    /**
     * Does not end the session. It records the failure for diagnostics and swaps in a local error
     * page, setting showingNotice so follow-up errors don't overwrite it. The user can retry or go
     * back from that page while the timeout keeps running.
     */
    private void failWithPage(String url, int code, String desc) {
        if (settled || showingNotice) return;
        showingNotice = true;
        lastErrorUrl = safe(url);
        lastErrorCode = code;
        lastErrorDesc = safe(desc);
        status("这一页打不开（" + safeHost(url) + "）：" + explainError(code));
        showLocation(url);
        if (webView != null) webView.loadDataWithBaseURL(null, errorPage(url, code, desc), "text/html", "UTF-8", null);
    }

    /**
     * Keeps only the latest subresource failure; the full URL and description reach logcat only in
     * debug mode.
     */
    private void rememberResourceError(String url, int code, String desc) {
        lastResourceError = safeHost(url) + "：" + explainError(code);
        if (debugEnabled) Log.d("KbTable", "subresource failed: " + url + " code=" + code + " " + desc);
    }

    /**
     * Maps WebView's negative ERROR_* codes to messages. Unlisted values of -100 and below are
     * read as HTTP statuses encoded by onReceivedHttpError, so -600 gives "HTTP 500"; anything
     * else shows the raw code.
     */
    private static String explainError(int code) {
        switch (code) {
            case -2: return "域名解析不了（可能是校内网地址）";
            case -4: return "服务器没有响应";
            case -6: return "连不上服务器";
            case -7:
            case -8: return "连接超时";
            case -9: return "地址无效";
            case -10: return "不支持的访问方式";
            case -11: return "SSL 证书校验失败";
            case -13: return "连接被中断";
            case -14: return "无法加载";
            case -15: return "跳转次数过多";
            case -16: return "网络中断，请检查手机联网";
            case -100: return "页面不存在（HTTP 404）";
            case -101: return "没有访问权限（HTTP 401）";
            case -102: return "服务器拒绝访问（HTTP 403）";
            default:
                if (code <= -100) return "服务器返回错误（HTTP " + (-100 - code) + "）";
                return "加载失败（错误码 " + code + "）";
        }
    }

    /**
     * Turns the SslError primary code into a message; -1, used when no error object was available,
     * falls to the default text with the code.
     */
    private static String sslReason(int primary) {
        switch (primary) {
            case SslError.SSL_DATE_INVALID: return "证书日期无效";
            case SslError.SSL_INVALID: return "证书格式无效";
            case SslError.SSL_UNTRUSTED: return "证书不受信任（自签或未知颁发者）";
            case SslError.SSL_NOTYETVALID: return "证书还没生效";
            case SslError.SSL_EXPIRED: return "证书已过期";
            case SslError.SSL_IDMISMATCH: return "证书与域名不匹配";
            default: return "证书校验失败（码 " + primary + "）";
        }
    }

    /**
     * The "open with http" link appears only for https URLs on cleartext hosts, the retry link
     * only for http(s) URLs, and the back button uses the kbtable: scheme handled in
     * shouldOverrideUrlLoading. The SSL warning block is added only for handshake failures. Every
     * text taken from the URL or the error passes through esc.
     */
    private String errorPage(String url, int code, String desc) {
        String host = safeHost(url);
        String cleartextLink = "";
        if (url != null && url.startsWith("https://")) {
            if (isCleartextHost(host)) {
                cleartextLink = "<a class='btn' href=\"" + esc("http://" + url.substring(8)) + "\">改用 http 打开</a>";
            }
        }
        String sslLine = code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
            ? "<p class='tip' style='background:#FDECEC;color:#A85454'><b>出于安全，已阻止这次访问。</b><br>统一身份认证页出现证书问题，可能是网络中间人在冒充学校站点。<b>请不要在这个页面输入任何账号密码。</b><br>如果你连的是校园网且还没登录网络：先用浏览器打开任意网页完成认证，再回来重试。</p>"
            : "";
        return htmlShell("<div class='card'><h1>这一页打不开</h1><p class='k'>地址</p><p class='v'>" + esc(url) + "</p><p class='k'>原因</p><p class='v'>" + esc(explainError(code)) + "</p>" +
            (desc != null && !desc.isEmpty() ? ("<p class='k'>系统信息</p><p class='v'>" + esc(desc) + "</p>") : "") + sslLine +
            "<p class='tip'>① 地址是 <b>10.x / 192.168.x / 172.x</b> 时：这是校园内网地址，需要连校园网或校园 VPN。<br>② 地址是学校的 <b>https</b> 且一直转圈时：该端口从校外没开放。闽江教务 <b>jwgl.mju.edu.cn 只开 80、443 不通</b>，点下面「改用 http 打开」即可。</p></div><div class='bar'>" +
            cleartextLink + retryLink(url) + "<a class='btn ghost' href='kbtable://back'>返回</a></div>");
    }

    /**
     * The blocked URL is shown as escaped text, not as a link, and the only button goes back
     * through kbtable:.
     */
    private String outsidePage(String url) {
        return htmlShell("<div class='card'><h1>这个链接指向站外</h1><p class='k'>地址</p><p class='v'>" + esc(url) + "</p>" +
            "<p class='tip'>为了保护你，站外地址不在课表应用里打开。<br>如果这确实是学校教务系统的一部分，请把这一行地址发给我，我加进白名单。</p></div><div class='bar'><a class='btn' href='kbtable://back'>返回</a></div>");
    }

    /**
     * Retry opens the failing address as a normal navigation, so it passes the allow-list check in
     * shouldOverrideUrlLoading again.
     */
    private static String retryLink(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return "<a class='btn' href=\"" + esc(url) + "\">重试</a>";
        }
        return "";
    }

    /**
     * Wraps a body fragment in a full UTF-8 document with the inline styles that the error page
     * and the outside-link page share.
     */
    private static String htmlShell(String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<style>body{margin:0;padding:16px;background:#F7F8FA;color:#1F2329;font:14px/1.6 -apple-system,'PingFang SC','Microsoft YaHei',sans-serif;}" +
            ".card{background:#fff;border-radius:12px;padding:16px;box-shadow:0 1px 2px rgba(31,35,41,.06);}h1{font-size:16px;margin:0 0 12px;}" +
            ".k{margin:10px 0 2px;color:#8A9099;font-size:12px;}.v{margin:0;word-break:break-all;}.tip{margin:14px 0 0;color:#8A9099;font-size:12px;}" +
            ".bar{margin-top:14px;display:flex;gap:10px;}.btn{flex:1;height:44px;line-height:44px;text-align:center;border-radius:12px;background:#4A90E2;color:#fff;font-size:15px;text-decoration:none;}" +
            ".btn.ghost{background:transparent;color:#1F2329;box-shadow:inset 0 0 0 1px #EEF0F3;}</style></head><body>" +
            body + "</body></html>";
    }

    // ───────────────────────── 工具 ─────────────────────────

    private boolean matchesAny(String host) {
        // Matches a host against allowHosts without regard to case: an exact match or any
        // subdomain, with a leading "*." removed first. The entries "example.edu" and
        // "*.example.edu" both accept example.edu and a.example.edu but reject badexample.edu,
        // because the suffix check needs the dot. A null host never matches.
        if (host == null) return false;
        String h = host.toLowerCase();
        for (String d : allowHosts) {
            if (d == null) continue;
            String dl = d.toLowerCase();
            // 支持 "*.example.com" 通配
            if (dl.startsWith("*.")) dl = dl.substring(2);
            if (h.equals(dl) || h.endsWith("." + dl)) return true;
        }
        return false;
    }

    /**
     * Same exact-or-subdomain rule as matchesAny, applied to CLEARTEXT_RETRY_HOSTS and without
     * wildcard handling.
     */
    private boolean isCleartextHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        for (String d : CLEARTEXT_RETRY_HOSTS) {
            String dl = d.toLowerCase();
            if (h.equals(dl) || h.endsWith("." + dl)) return true;
        }
        return false;
    }

    private String preferCleartext(String url) {
        if (url == null) return "";
        if (!url.startsWith("https://")) return url;
        String host = hostOf(url);
        return host != null && isCleartextHost(host) ? "http://" + url.substring(8) : url;
    }

    /**
     * Returns null both when the URL has no host and when parsing throws, for example on a null
     * URL.
     */
    private static String hostOf(String url) {
        try { return Uri.parse(url).getHost(); } catch (Throwable t) { return null; }
    }

    /**
     * Falls back to the whole URL, or an empty string for null, when no host is found, as with
     * data: addresses.
     */
    private static String safeHost(String url) {
        String host = hostOf(url);
        return host == null ? safe(url) : host;
    }

    /**
     * Replaces & first so the entities added afterwards are not escaped again. Single quotes stay
     * as they are, so the result belongs in text or in double-quoted attributes, as it is used
     * here.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Safe to call from any thread: off the main thread, the update is posted to the main handler,
     * as happens from shouldInterceptRequest. Null text is ignored, and updates made before the
     * layout exists are lost.
     */
    private void status(String text) {
        if (text == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (statusBar != null) statusBar.setText(text);
        } else {
            main.post(new Runnable() { public void run() { if (statusBar != null) statusBar.setText(text); } });
        }
    }

    /**
     * Converts dp to pixels by display density and truncates; 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // ───────────────────────── evaluateJavascript ─────────────────────────

    private interface JsonCallback { void onResult(JSONObject json); }

    /**
     * Posting to the view lets callers on any thread start a script, since evaluateJavascript then
     * runs on the main thread. cb always gets exactly one call: null when there is no WebView,
     * when evaluation throws, or when the value cannot be parsed.
     */
    private void evalJson(final String js, final JsonCallback cb) {
        if (webView == null) { cb.onResult(null); return; }
        webView.post(new Runnable() {
            @Override public void run() {
                try {
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override public void onReceiveValue(String value) { cb.onResult(parseJsResult(value)); }
                    });
                } catch (Throwable t) { cb.onResult(null); }
            }
        });
    }

    /**
     * evaluateJavascript hands back the script value as a JSON literal. Scripts here return
     * JSON.stringify text, so the literal is a quoted string that must be unquoted first. Wrapping
     * it in "[…]" and reading element 0 lets JSONArray undo the escaping, so
     * "\"{\\\"ok\\\":true}\"" becomes {"ok":true}. A value such as "hooked" is not an object and
     * yields null, as do "null" and anything unparsable.
     */
    private JSONObject parseJsResult(String resultLiteral) {
        if (resultLiteral == null || resultLiteral.isEmpty() || "null".equals(resultLiteral)) return null;
        try {
            String json = resultLiteral;
            if (json.startsWith("\"")) {
                JSONArray arr = new JSONArray("[" + resultLiteral + "]");
                json = arr.getString(0);
            }
            return new JSONObject(json);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Turns null into an empty string for intent extras, callback URLs and error texts that may be
     * missing.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    // ───────────────────────── JS 注入脚本 ─────────────────────────

    /** 按关键词点入口。 */
    private static final String SCRIPT_CLICK = "(function () {\n" +
        "  try {\n" +
        "    var kw = __KW__;\n" +
        "    var els = document.querySelectorAll('a,li,span,div[onclick]');\n" +
        "    for (var i = 0; i < els.length; i++) {\n" +
        "      var el = els[i];\n" +
        "      var t = (el.innerText || el.title || '').trim();\n" +
        "      var h = (el.getAttribute && (el.getAttribute('href') || '')) || '';\n" +
        "      if (t.indexOf(kw) >= 0 || h.toLowerCase().indexOf(kw.toLowerCase()) >= 0) {\n" +
        "        if (t.length > 40) continue;\n" +
        "        el.click();\n" +
        "        return JSON.stringify({ ok: true, clicked: true, text: t.slice(0,30) });\n" +
        "      }\n" +
        "    }\n" +
        "    return JSON.stringify({ ok: true, clicked: false });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";

    /** 点查询/检索/搜索按钮（进课表后若要先点一次才出课表就用这个）。 */
    private static final String SCRIPT_CLICK_QUERY = "(function () {\n" +
        "  try {\n" +
        "    var words = ['查询','检索','搜索','查 询','确定'];\n" +
        "    var els = document.querySelectorAll('button,input[type=button],input[type=submit],a,span,div');\n" +
        "    for (var i = 0; i < els.length; i++) {\n" +
        "      var el = els[i];\n" +
        "      var t = ((el.innerText || el.value || '') + '').trim();\n" +
        "      if (!t || t.length > 8) continue;\n" +
        "      for (var k = 0; k < words.length; k++) {\n" +
        "        if (t === words[k] || t.replace(/\\s/g,'') === words[k]) {\n" +
        "          el.click();\n" +
        "          return JSON.stringify({ ok: true, clicked: true, text: t });\n" +
        "        }\n" +
        "      }\n" +
        "    }\n" +
        "    return JSON.stringify({ ok: true, clicked: false });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";

    /**
     * 扫页（不改动页面）：有没有课表 + 候选入口。
     * 覆盖主文档与同源 iframe。只认行数≥5 且含「周一…日 + 节次词」的 table。
     */
    private static final String SCRIPT_PROBE = "(function () {\n" +
        "  try {\n" +
        "    function scan(doc) {\n" +
        "      if (!doc || !doc.querySelectorAll) return false;\n" +
        "      var tables = doc.querySelectorAll('table');\n" +
        "      for (var i = 0; i < tables.length; i++) {\n" +
        "        var r = tables[i].rows ? tables[i].rows.length : 0;\n" +
        "        if (r >= 5) {\n" +
        "          var txt = tables[i].innerText || '';\n" +
        "          if (/周[一二三四五六日天]/.test(txt) && /(节|上午|下午|晚上)/.test(txt)) return true;\n" +
        "        }\n" +
        "      }\n" +
        "      return false;\n" +
        "    }\n" +
        "    var hasSchedule = scan(document);\n" +
        "    var frames = [];\n" +
        "    try {\n" +
        "      var fs = document.querySelectorAll('iframe');\n" +
        "      for (var m = 0; m < fs.length && m < 8; m++) {\n" +
        "        var src = fs[m].getAttribute('src') || '';\n" +
        "        frames.push(src);\n" +
        "        var d = null;\n" +
        "        try { d = fs[m].contentDocument; } catch (e) { d = null; }\n" +
        "        if (d && !hasSchedule) { try { hasSchedule = scan(d); } catch (e) {} }\n" +
        "      }\n" +
        "    } catch (e) {}\n" +
        "    var KW = ['学生课表','我的课表','课表查询','课表','课程表','schedule','kbcx'];\n" +
        "    var candidates = [];\n" +
        "    var links = document.querySelectorAll('a');\n" +
        "    for (var j = 0; j < links.length; j++) {\n" +
        "      var t = (links[j].innerText || links[j].title || '').trim();\n" +
        "      var h = links[j].getAttribute('href') || '';\n" +
        "      for (var k = 0; k < KW.length; k++) {\n" +
        "        if (t.indexOf(KW[k]) >= 0 || h.toLowerCase().indexOf(KW[k].toLowerCase()) >= 0) {\n" +
        "          candidates.push({ text: t.slice(0,30), href: h.slice(0,200), keyword: KW[k] });\n" +
        "          break;\n" +
        "        }\n" +
        "      }\n" +
        "      if (candidates.length > 30) break;\n" +
        "    }\n" +
        "    return JSON.stringify({\n" +
        "      ok: true, title: document.title || '', url: location.href,\n" +
        "      hasSchedule: hasSchedule, tableCount: document.querySelectorAll('table').length, maxRows: 0,\n" +
        "      candidates: candidates, bestKeyword: candidates.length ? candidates[0].keyword : '', frames: frames\n" +
        "    });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";

    /** 抓最像课表的表格。覆盖主文档与同源 iframe。 */
    private static final String SCRIPT_GRAB_TABLE = "(function () {\n" +
        "  try {\n" +
        "    var best = null, bestScore = -1, bestFrame = '';\n" +
        "    function consider(doc, frameUrl) {\n" +
        "      if (!doc || !doc.querySelectorAll) return;\n" +
        "      var tables = doc.querySelectorAll('table');\n" +
        "      for (var i = 0; i < tables.length; i++) {\n" +
        "        var t = tables[i];\n" +
        "        var rows = t.rows ? t.rows.length : 0;\n" +
        "        if (!rows) continue;\n" +
        "        var cols = t.rows[0].cells ? t.rows[0].cells.length : 0;\n" +
        "        var s = rows * cols;\n" +
        "        if (/周[一二三四五六日天]/.test(t.innerText || '')) s += 500;\n" +
        "        if (s > bestScore) { bestScore = s; best = t; bestFrame = frameUrl || ''; }\n" +
        "      }\n" +
        "    }\n" +
        "    consider(document, '');\n" +
        "    try {\n" +
        "      var fs = document.querySelectorAll('iframe');\n" +
        "      for (var f = 0; f < fs.length && f < 8; f++) {\n" +
        "        var d = null;\n" +
        "        try { d = fs[f].contentDocument; } catch (e) { d = null; }\n" +
        "        if (d) consider(d, fs[f].getAttribute('src') || '');\n" +
        "      }\n" +
        "    } catch (e) {}\n" +
        "    if (!best) return JSON.stringify({ ok: false, reason: 'no-table' });\n" +
        "    var out = [];\n" +
        "    for (var r = 0; r < best.rows.length; r++) {\n" +
        "      var cells = [];\n" +
        "      for (var c = 0; c < best.rows[r].cells.length; c++) {\n" +
        "        var cell = best.rows[r].cells[c];\n" +
        "        cells.push({ text: (cell.innerText || '').replace(/\\s+\\n/g, '\\n').trim(),\n" +
        "                     rowspan: cell.rowSpan || 1, colspan: cell.colSpan || 1 });\n" +
        "      }\n" +
        "      out.push(cells);\n" +
        "    }\n" +
        "    return JSON.stringify({ ok: true, rows: out, url: location.href, title: document.title || '', frameUrl: bestFrame });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";

    /** 退路：抓整页 HTML、正文文字和表格 HTML。 */
    private static final String SCRIPT_GRAB_PAGE = "(function () {\n" +
        "  try {\n" +
        "    var textParts = [];\n" +
        "    var tableHtml = [];\n" +
        "    var frames = [];\n" +
        "    function take(doc) {\n" +
        "      try { if (doc && doc.body) textParts.push(doc.body.innerText || ''); } catch (e) {}\n" +
        "      try {\n" +
        "        var ts = (doc && doc.querySelectorAll) ? doc.querySelectorAll('table') : [];\n" +
        "        for (var j = 0; j < ts.length && j < 12; j++) {\n" +
        "          if ((ts[j].rows ? ts[j].rows.length : 0) >= 3) tableHtml.push(ts[j].outerHTML.slice(0, 120000));\n" +
        "        }\n" +
        "      } catch (e) {}\n" +
        "    }\n" +
        "    take(document);\n" +
        "    try {\n" +
        "      var fs = document.querySelectorAll('iframe');\n" +
        "      for (var i = 0; i < fs.length && i < 8; i++) {\n" +
        "        var src = fs[i].getAttribute('src') || '';\n" +
        "        frames.push(src);\n" +
        "        var d = null;\n" +
        "        try { d = fs[i].contentDocument; } catch (e) { d = null; }\n" +
        "        if (d) take(d);\n" +
        "      }\n" +
        "    } catch (e) {}\n" +
        "    return JSON.stringify({\n" +
        "      ok: true,\n" +
        "      html: document.documentElement.outerHTML.slice(0, 260000),\n" +
        "      text: textParts.join('\\n\\n---\\n\\n').slice(0, 80000),\n" +
        "      tables: tableHtml, frames: frames, url: location.href, title: document.title || ''\n" +
        "    });\n" +
        "  } catch (e) { return JSON.stringify({ ok: false, reason: String(e) }); }\n" +
        "})();";
}
