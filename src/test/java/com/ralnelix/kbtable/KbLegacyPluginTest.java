/*
 * Tests the KbLegacy plug-in's readOldStorage. A call adds a hidden WebView as the last child of
 * the activity's content view. When that page finishes loading, the plug-in evaluates a script
 * that reads the old localStorage key and answers with found and raw. The test plays the page
 * through the shadow's client and script callback, then checks four things: the WebView is removed
 * afterwards, a null value or a main-frame error gives found false, an overlapping read is refused
 * as busy, and a twenty-second limit ends a silent read.
 */
package com.ralnelix.kbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Legacy migration: the shadow WebView plays the old export page. */
@RunWith(RobolectricTestRunner.class)
public class KbLegacyPluginTest {

    private MainActivity app;
    private ViewGroup content;

    @Before
    public void launchApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = app.findViewById(android.R.id.content);
    }

    private PluginCall read() throws Exception {
        return app.callPlugin("KbLegacy", "readOldStorage", "{}");
    }

    private WebView hidden() {
        // Relies on readOldStorage appending its WebView last, so this is only valid while that
        // read is open.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    /** The page finishes loading and its script answers with value. */
    private void pageAnswers(String value) {
        WebView wv = hidden();
        ShadowWebView shadow = shadowOf(wv);
        shadow.getWebViewClient().onPageFinished(wv, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("localStorage.getItem('kbtable.db.v1')"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    public void readsTheOldDataFromTheExportPage() throws Exception {
        PluginCall call = read();
        assertEquals(View.INVISIBLE, hidden().getVisibility());
        // The script value arrives JSON-encoded, so raw holds the decoded string {"courses":[1]}.
        pageAnswers("\"{\\\"courses\\\":[1]}\"");
        JSObject result = call.getResult();
        assertTrue(result.getBoolean("found"));
        assertEquals("{\"courses\":[1]}", result.getString("raw"));
        // No children remain: the hidden WebView is removed once the read resolves.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void nullValueAndMainFrameErrorAreNotFound() throws Exception {
        PluginCall missing = read();
        pageAnswers("null");
        assertFalse(missing.getResult().getBoolean("found"));
        assertEquals("", missing.getResult().getString("raw"));

        PluginCall failed = read();
        WebView wv = hidden();
        shadowOf(wv).getWebViewClient().onReceivedError(wv,
                EduImportTest.request(shadowOf(wv).getLastLoadedUrl()), EduImportTest.connectError());
        assertFalse(failed.getResult().getBoolean("found"));
    }

    @Test
    public void overlappingReadIsBusyAndSilenceEndsAfterTwentySeconds() throws Exception {
        PluginCall first = read();
        assertEquals("busy", read().getErrorMessage());
        // After 19 s the first read is still pending. Two more seconds (21 s in total) pass the 20
        // s limit, resolving it as not found, and a new read is then accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(first.isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.getResult().getBoolean("found"));
        assertNull(read().getErrorMessage());
    }
}
