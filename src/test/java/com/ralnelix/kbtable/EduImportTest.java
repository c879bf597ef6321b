/*
 * Drives the schedule import end to end under Robolectric. Each test calls MainActivity's
 * EduImport plug-in, catches the EduImportActivity intent the call starts, builds that activity,
 * and finds its WebView by walking the view tree. The shadow WebView runs no scripts, so the test
 * plays the browser: loadPage fires the client's start and finish callbacks, and answer idles the
 * main looper, checks the last evaluated script by a marker, and feeds its callback a JSON-quoted
 * reply. Stage events are collected in stages. EduImportSession's static fields and the
 * process-wide uncaught-exception handler are reset after every test so no state leaks into the
 * next.
 */
package com.ralnelix.kbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Schedule import through the plug-in and the import page. The shadow WebView stands in for the
 * browser: the test fires the page's callbacks and answers each script as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class EduImportTest {

    /**
     * Entry used for most imports. Several assertions expect https addresses on this host to be
     * loaded in this http form, as in the error and popup tests.
     */
    private static final String ENTRY = "http://jwgl.mju.edu.cn/";

    private MainActivity app;
    private EduImportActivity page;
    private WebView web;
    /**
     * Stage events from the plug-in, in arrival order. Tests read index 0 for the first stage and
     * the last index for the final one. An empty list means no stage was sent.
     */
    private final List<JSObject> stages = new ArrayList<>();

    /**
     * Handler that was in place before MainActivity installed its own; endSession restores it.
     */
    private Thread.UncaughtExceptionHandler platformHandler;

    @Before
    public void launchApp() {
        // Saved before setup, because starting MainActivity replaces the process-wide default
        // handler (MainActivityTest asserts this).
        platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.getPlugin("EduImport").addListener(EduImportPlugin.EVENT_STAGE, stages::add);
    }

    @After
    public void endSession() {
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        // These static session fields outlive the activity. Clearing them stops one test's session
        // from reaching the next.
        EduImportSession.listener = null;
        EduImportSession.activity = null;
    }

    /**
     * The shadow records the started intent instead of launching it, so the test builds
     * EduImportActivity from that intent itself. The returned call stays pending until the import
     * resolves or is rejected.
     */
    private PluginCall startImport(String options) throws Exception {
        PluginCall call = app.callPlugin("EduImport", "importSchedule", options);
        Intent intent = shadowOf(app).getNextStartedActivity();
        page = Robolectric.buildActivity(EduImportActivity.class, intent).setup().get();
        // A null text matches on type alone, so this gives the first WebView in the page.
        web = find(page.getWindow().getDecorView(), WebView.class, null);
        return call;
    }

    private ShadowWebView shadowWeb() {
        return shadowOf(web);
    }

    private WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    /**
     * Start then finish, as a real navigation reports them. Login detection reacts to these
     * callbacks, so callers can check stages right after.
     */
    private void loadPage(String url) {
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    /** Lets posted work run, then answers the script now waiting, which must contain marker. */
    private void answer(String marker, String json) {
        // Three seconds of looper time let delayed posts run before the next script is evaluated.
        // The assertion stops a test from answering the wrong step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("waiting script: " + marker, shadowWeb().getLastEvaluatedJavascript().contains(marker));
        ValueCallback<String> cb = shadowWeb().getLastEvaluatedJavascriptCallback();
        // evaluateJavascript returns the script's value JSON-encoded, so a string result arrives
        // quoted and escaped; JSONObject.quote reproduces that. A null json is sent as the bare
        // literal null, as a script returning nothing would give.
        cb.onReceiveValue(json == null ? "null" : JSONObject.quote(json));
    }

    private void press(String text) {
        find(page.getWindow().getDecorView(), Button.class, text).performClick();
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Depth-first search that returns the first matching view, or null. When text is given, the
     * candidate is cast to TextView, so text may only be passed with TextView types such as
     * Button.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Main-frame GET request used to drive the client callbacks; KbLegacyPluginTest uses it as
     * well.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Connection-refused load error, fed to onReceivedError to simulate an unreachable page.
     */
    static WebResourceError connectError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }

    /**
     * Substrings that identify each script the page evaluates: the schedule probe, the reader of
     * recorded responses (window.__kbTap), the table extractor, and the whole-page fallback.
     * NO_TAP is a tap reply with nothing recorded; TAPPED has one recorded response, which makes a
     * grab resolve with mode ajax.
     */
    private static final String PROBE = "bestKeyword";
    private static final String TAP = "var tap = window.__kbTap";
    private static final String TABLE = "bestScore";
    private static final String WHOLE_PAGE = "textParts";
    private static final String NO_TAP = "{\"ok\":true,\"count\":0,\"items\":[]}";
    private static final String TAPPED = "{\"ok\":true,\"count\":1,\"items\":[{\"u\":\"/kbcx/xskbcx\",\"t\":\"{kbList:[]}\"}]}";

    @Test
    public void importOpensThePortalAndResolvesWithTheTimetableTable() throws Exception {
        PluginCall call = startImport("{\"url\":\"" + ENTRY + "\"}");
        assertEquals(ENTRY, shadowWeb().getLastLoadedUrl());

        // A page on the entry host past the entry counts as logged in, so loggedIn is emitted
        // before the probe runs.
        loadPage(ENTRY + "xs_main.aspx");
        assertEquals("loggedIn", stages.get(0).getString("stage"));
        answer(PROBE, "{\"ok\":true,\"hasSchedule\":true}");
        // Even with hasSchedule true, the tap reader runs first. With nothing recorded, the flow
        // falls through to the table extractor, whose rows give mode dom with raw text, finalUrl
        // and title.
        answer(TAP, NO_TAP);
        answer(TABLE, "{\"ok\":true,\"rows\":[[{\"text\":\"节次\"}],[{\"text\":\"周一 高数\"}]],"
                + "\"url\":\"" + ENTRY + "kb\",\"title\":\"学生课表\"}");

        JSObject result = call.getResult();
        assertEquals("dom", result.getString("mode"));
        assertTrue(result.getString("raw").contains("周一 高数"));
        assertEquals(ENTRY + "kb", result.getString("finalUrl"));
        assertEquals("学生课表", result.getString("title"));
        assertEquals("extracted", stages.get(stages.size() - 1).getString("stage"));
    }

    @Test
    public void loadedPageWithRecordedResponsesIsGrabbedByItself() throws Exception {
        PluginCall call = startImport("{\"url\":\"" + ENTRY + "\"}");
        loadPage(ENTRY + "kbcx");
        answer(PROBE, "{\"ok\":true,\"hasSchedule\":false}");
        // A probe without a schedule still reads recorded responses. The tap script is evaluated
        // twice before the call resolves with mode ajax.
        answer(TAP, TAPPED);
        answer(TAP, TAPPED);
        assertEquals("ajax", call.getResult().getString("mode"));
    }

    @Test
    public void grabFallsBackToTheWholePageThenFails() throws Exception {
        PluginCall first = startImport("{\"url\":\"" + ENTRY + "\"}");
        // A grab while an import is open runs the chain tap, then table, then whole page. The
        // whole-page answer resolves both the grab and the pending import with mode page.
        PluginCall grab = app.callPlugin("EduImport", "grab", "{}");
        answer(TAP, NO_TAP);
        answer(TABLE, "{\"ok\":false,\"reason\":\"no-table\"}");
        answer(WHOLE_PAGE, "{\"ok\":true,\"html\":\"<html>课表</html>\",\"url\":\"" + ENTRY + "\"}");
        assertEquals("page", grab.getResult().getString("mode"));
        assertEquals("page", first.getResult().getString("mode"));

        PluginCall call = startImport("{\"url\":\"" + ENTRY + "\"}");
        // The page's own grab button starts the same chain. Null answers at every step exhaust it,
        // so the import is rejected with the read-failure message.
        press("抓取本页");
        answer(TAP, null);
        answer(TABLE, null);
        answer(WHOLE_PAGE, null);
        assertEquals("没能读取到页面内容", call.getErrorMessage());
    }

    @Test
    public void grabWithClickQueryClicksTheQueryButtonFirst() throws Exception {
        startImport("{\"url\":\"" + ENTRY + "\"}");
        PluginCall grab = app.callPlugin("EduImport", "grab", "{\"clickQuery\":true}");
        // With clickQuery set, the grab first runs a script that clicks a query button from a list
        // of labels, then reads recorded responses.
        answer("'查询','检索'", "{\"ok\":true,\"clicked\":true,\"text\":\"查询\"}");
        answer(TAP, TAPPED);
        assertEquals("ajax", grab.getResult().getString("mode"));
    }

    @Test
    public void refusedImportsReachTheCaller() throws Exception {
        // A call without a url is rejected at once.
        assertEquals("缺少 url", app.callPlugin("EduImport", "importSchedule", "{}").getErrorMessage());

        // An entry whose host is outside allowHosts is rejected, and the page finishes itself.
        PluginCall outside = startImport("{\"url\":\"http://evil.example/\",\"allowHosts\":[\"mju.edu.cn\"]}");
        assertEquals("入口地址不合法或不在允许的域名内", outside.getErrorMessage());
        assertTrue(page.isFinishing());

        // With timeoutMs 5000 the call stays pending, and a second import is refused while it
        // runs. Six seconds of looper time pass the deadline, so the running call fails with the
        // timeout message.
        PluginCall running = startImport("{\"url\":\"" + ENTRY + "\",\"timeoutMs\":5000}");
        assertFalse(running.isReleased());
        PluginCall second = app.callPlugin("EduImport", "importSchedule", "{\"url\":\"" + ENTRY + "\"}");
        assertEquals("已有导入会话在进行中", second.getErrorMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("导入超时，请检查网络后重试", running.getErrorMessage());
    }

    @Test
    public void loginPagesAreNotTakenAsLoggedIn() throws Exception {
        // The host named in rules.login.notHost and the other login page both emit no stage. Only
        // the later page on the entry host counts as logged in.
        startImport("{\"url\":\"" + ENTRY + "\",\"rules\":{\"login\":{\"notHost\":\"sso.mju.edu.cn\"}}}");
        loadPage("https://sso.mju.edu.cn/");
        loadPage("https://authserver.other.edu.cn/login");
        assertTrue(stages.isEmpty());
        loadPage(ENTRY + "xs_main.aspx");
        assertEquals("loggedIn", stages.get(0).getString("stage"));
    }

    @Test
    public void findTimetableClicksTheBestEntryOnceThenAsksForHelp() throws Exception {
        startImport("{\"url\":\"" + ENTRY + "\"}");
        String probe = "{\"ok\":true,\"hasSchedule\":false,\"bestKeyword\":\"我的课表\","
                + "\"candidates\":[{\"text\":\"我的课表\",\"keyword\":\"我的课表\"}]}";
        // The first press probes, gets bestKeyword, and clicks it with kw set to that keyword,
        // without sending a stage. The second press, given the same probe result, does not click
        // again: it emits needManual carrying the candidates.
        press("帮我找课表");
        answer(PROBE, probe);
        answer("var kw = \"我的课表\"", "{\"ok\":true,\"clicked\":true,\"text\":\"我的课表\"}");
        assertTrue(stages.isEmpty());

        press("帮我找课表");
        answer(PROBE, probe);
        JSObject manual = stages.get(0);
        assertEquals("needManual", manual.getString("stage"));
        assertEquals("我的课表", manual.getJSONArray("candidates").getJSONObject(0).getString("text"));
    }

    @Test
    public void clickLinkClicksByTheGivenKeyword() throws Exception {
        startImport("{\"url\":\"" + ENTRY + "\"}");
        app.callPlugin("EduImport", "clickLink", "{\"keyword\":\"学生课表\"}");
        // Idle without advancing time is enough here, because the click script is evaluated
        // without delay, with the given keyword embedded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWeb().getLastEvaluatedJavascript().contains("var kw = \"学生课表\""));
    }

    @Test
    public void closeAndBackEndTheImport() throws Exception {
        PluginCall call = startImport("{\"url\":\"" + ENTRY + "\"}");
        // With history available, back navigates inside the WebView and keeps the page open. close
        // then rejects the open import, finishes the page, and makes later grabs fail because no
        // page is open.
        shadowWeb().setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowWeb().getGoBackInvocations());
        assertFalse(page.isFinishing());

        PluginCall close = app.callPlugin("EduImport", "close", "{}");
        assertTrue(close.isReleased());
        assertEquals("导入页已关闭", call.getErrorMessage());
        assertTrue(page.isFinishing());
        assertEquals("导入页未打开", app.callPlugin("EduImport", "grab", "{}").getErrorMessage());
    }

    @Test
    public void outsideLinksAreBlockedAndErrorsShowTheErrorPage() throws Exception {
        // The https entry is loaded in its http form: the later last-loaded checks expect ENTRY.
        startImport("{\"url\":\"https://jwgl.mju.edu.cn/\"}");
        assertFalse(client().shouldOverrideUrlLoading(web, request(ENTRY + "kb")));
        assertTrue(client().shouldOverrideUrlLoading(web, request("weixin://dl/business")));
        assertEquals(ENTRY, shadowWeb().getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://ads.example/x")));
        assertTrue(shadowWeb().getLastLoadDataWithBaseURL().data.contains("这个链接指向站外"));
        shadowWeb().setCanGoBack(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("kbtable://back")));
        assertEquals(1, shadowWeb().getGoBackInvocations());

        // Connection failures step down. A failing https address is retried over http; a failing
        // http address other than the entry falls back to ENTRY; a failure on ENTRY itself shows
        // the error page.
        client().onReceivedError(web, request("https://jwgl.mju.edu.cn/kb"), connectError());
        assertEquals("http://jwgl.mju.edu.cn/kb", shadowWeb().getLastLoadedUrl());
        client().onPageStarted(web, "http://jwgl.mju.edu.cn/kb", null);
        client().onReceivedError(web, request("http://jwgl.mju.edu.cn/kb"), connectError());
        assertEquals(ENTRY, shadowWeb().getLastLoadedUrl());
        client().onPageStarted(web, ENTRY, null);
        client().onReceivedError(web, request(ENTRY), connectError());
        assertTrue(shadowWeb().getLastLoadDataWithBaseURL().data.contains("这一页打不开"));

        client().onPageStarted(web, ENTRY + "missing", null);
        // An HTTP error on the current page shows the error page including the status, here HTTP
        // 404.
        client().onReceivedHttpError(web, request(ENTRY + "missing"),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        String errorPage = shadowWeb().getLastLoadDataWithBaseURL().data;
        assertTrue(errorPage.contains("这一页打不开"));
        assertTrue(errorPage.contains("HTTP 404"));

        client().onPageStarted(web, "https://authserver.mju.edu.cn/login", null);
        // A certificate error on a login page shows a warning page against entering account
        // details there.
        client().onReceivedSslError(web, new SslErrorHandler(), new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("authserver", "unknown", "", ""), "https://authserver.mju.edu.cn/login"));
        assertTrue(shadowWeb().getLastLoadDataWithBaseURL().data.contains("请不要在这个页面输入任何账号密码"));

        // The copied diagnostics list each blocked host and each HTTP failure, with its host and
        // status.
        press("复制诊断信息");
        String diagnostics = clipboard();
        assertTrue(diagnostics.startsWith("【极简课表 导入诊断】"));
        assertTrue(diagnostics.contains("已拦截站外  ads.example"));
        assertTrue(diagnostics.contains("HTTP失败  jwgl.mju.edu.cn  [HTTP 404]"));
    }

    @Test
    public void portalPagesAreFetchedHereOverHttpAndKeepTheirCookies() throws Exception {
        // Port 0 lets the system choose a free port. The server answers as the portal through the
        // http proxy properties set below.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", ex -> {
            byte[] body = "<html><head></head><a href=\"https://jwgl.mju.edu.cn/kb\">课表</a></html>"
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        portal.start();
        // The school host is reached through a proxy on 127.0.0.1, which is the portal itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        try {
            startImport("{\"url\":\"" + ENTRY + "\"}");
            WebResourceResponse[] served = new WebResourceResponse[1];
            // Run off the main thread, as WebView calls shouldInterceptRequest on a background
            // thread. The client fetches the page over HTTP itself and returns a body with three
            // changes: the tap script is injected (__kbTap), https links on the host are rewritten
            // to http, and the response cookie is copied into CookieManager.
            Thread webViewThread = new Thread(() ->
                    served[0] = client().shouldInterceptRequest(web, request(ENTRY + "xs_main.aspx")));
            webViewThread.start();
            webViewThread.join();
            String html = new String(served[0].getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("__kbTap"));
            assertTrue(html.contains("<a href=\"http://jwgl.mju.edu.cn/kb\">课表</a>"));
            assertEquals("JSESSIONID=s1", CookieManager.getInstance().getCookie(ENTRY + "kb"));
        } finally {
            // Proxy properties are process-wide, so they are cleared even when an assertion fails.
            // Otherwise later HTTP in the same JVM would go to the stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            portal.stop(0);
        }
    }

    @Test
    public void crashIsRecordedCopiedAndAnswered() throws Exception {
        // Before any crash, getLastCrash gives an empty string and hasCrash false. The copy-crash
        // button then shows a no-record notice instead of copying.
        JSObject none = app.callPlugin("EduImport", "getLastCrash", "{}").getResult();
        assertEquals("", none.getString("crash"));
        assertFalse(none.getBoolean("hasCrash"));
        startImport("{\"url\":\"" + ENTRY + "\"}");
        press("复制崩溃日志");
        assertNotNull(find(page.getWindow().getDecorView(), TextView.class, "没有崩溃记录"));

        // With the handler cleared, the handler MainActivity installs is the one called below.
        // recreate starts the activity a second time, and the single error log asserted later
        // shows the crash is logged once even after two starts.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("kb-worker"), new IllegalStateException("课表坏了"));
        String report = clipboard();
        assertTrue(report.startsWith("【极简课表 崩溃报告】"));
        assertTrue(report.contains("版本：1.0 (1)"));
        assertTrue(report.contains("线程：kb-worker"));
        assertTrue(report.contains("java.lang.IllegalStateException: 课表坏了\n\tat "));
        assertEquals(1, ShadowLog.getLogsForTag("KbTable").stream().filter(l -> l.type == Log.ERROR).count());
        JSObject last = app.callPlugin("EduImport", "getLastCrash", "{}").getResult();
        assertEquals(report, last.getString("crash"));
        assertTrue(last.getBoolean("hasCrash"));

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        press("复制崩溃日志");
        assertEquals(report, clipboard());
    }

    @Test
    public void clearCookiesEmptiesTheStoreThenResolves() throws Exception {
        CookieManager.getInstance().setCookie(ENTRY, "JSESSIONID=abc");
        PluginCall call = app.callPlugin("EduImport", "clearCookies", "{}");
        // The call resolves from work posted to the main looper, so it stays pending until the
        // looper idles. By then the stored cookie is gone.
        assertFalse(call.isReleased());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isReleased());
        assertNull(CookieManager.getInstance().getCookie(ENTRY));
    }

    @Test
    public void popupHandsItsAddressToThePage() throws Exception {
        startImport("{\"url\":\"" + ENTRY + "\"}");
        // onCreateWindow receives a transport message, puts a new WebView into it and returns
        // true. When the popup starts a page, that address (https rewritten to http) is loaded in
        // the main WebView instead, so the import stays in one view.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWeb().getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://jwgl.mju.edu.cn/kbcx", null);
        assertEquals("http://jwgl.mju.edu.cn/kbcx", shadowWeb().getLastLoadedUrl());
    }
}
