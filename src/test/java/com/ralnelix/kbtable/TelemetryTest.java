package com.ralnelix.kbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The telemetry ping. A receiver on 127.0.0.1 stands in for the telemetry server: https
 * addresses are routed to it, so no request leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    /**
     * The handler reads the port from this property at connect time, so each test's new server is
     * found even though the factory is installed only once.
     */
    private static final String PORT = "kbtable.test.telemetryPort";

    private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    private HttpServer server;
    private MainActivity app;

    @Before
    public void startReceiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            pings.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a
        // second call, so the .routed property records that it is done. Returning null for other
        // protocols keeps their default handlers.
        if (System.getProperty(PORT + ".routed") == null) {
            System.setProperty(PORT + ".routed", "yes");
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // getFile keeps the path and query; scheme, host and port are replaced by the
                    // local receiver.
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection();
                }
            });
        }
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopReceiver() {
        server.stop(0);
    }

    private JSONObject nextPing() throws Exception {
        // A ping may arrive after the triggering call returns, so this waits up to ten seconds
        // before failing.
        String ping = pings.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ping arrived", ping);
        String prefix = "POST application/json; charset=utf-8 ";
        assertEquals(prefix, ping.substring(0, prefix.length()));
        return new JSONObject(ping.substring(prefix.length()));
    }

    @Test
    public void noticeShownSendsThePingAndEachStartSendsAnother() throws Exception {
        assertEquals(true, app.callPlugin("EduImport", "telemetryNoticeShown", "{}").getResult().getBoolean("ok"));
        JSONObject first = nextPing();
        // 36 is the length of a dashed UUID string, and exactly two keys means nothing beyond id
        // and v is sent.
        assertEquals(36, first.getString("id").length());
        assertEquals(1, first.getInt("v"));
        assertEquals(2, first.length());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(first.getString("id"), nextPing().getString("id"));
    }

    @Test
    public void noPingWhileDisabledOrBeforeTheNotice() throws Exception {
        Telemetry.reportNow(app);
        assertNull(pings.poll());

        Telemetry.markNoticeShown(app);
        assertFalse(app.callPlugin("EduImport", "telemetrySetEnabled", "{\"enabled\":false}").getResult().getBoolean("enabled"));
        assertFalse(app.callPlugin("EduImport", "telemetryStatus", "{}").getResult().getBoolean("enabled"));
        Telemetry.reportNow(app);
        assertNull(pings.poll());

        // Options without enabled turn telemetry back on, so the next reportNow sends a ping.
        app.callPlugin("EduImport", "telemetrySetEnabled", "{}");
        Telemetry.reportNow(app);
        nextPing();
    }
}
