/*
 * Robolectric tests for draw reads. The page asks the host to fetch a URL; the request passes
 * through DrawRequestManager to DrawReadService over Messengers, and the result returns as a
 * receive(...) script call keyed by request id. A loopback HttpServer provides a fast /ok endpoint
 * and a /slow one that stays silent. With these the tests cover success, invalid requests,
 * timeout, cancellation on pause, and the parse and timeout-bound rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.DrawReadService;
import com.sun.net.httpserver.HttpServer;
import com.zenrevo.app.Behind;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    static final String BODY = "开奖 03,17,28";
    /**
     * Handlers for /slow wait on this latch. tearDown counts it down before stopping the server,
     * which releases any handler still waiting.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    HttpServer server; ActivityController<MainActivity> controller; MainActivity activity; DrawReadService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            // The charset is declared because the body holds non-ASCII text that must compare
            // equal after decoding.
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        // Never answers while the test runs.
        server.createContext("/slow", exchange -> { try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} exchange.close(); });
        // A cached pool keeps a waiting /slow handler from blocking other exchanges.
        server.setExecutor(Executors.newCachedThreadPool()); server.start();
        Behind.seedLicense();
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
        service = Robolectric.setupService(DrawReadService.class);
        Messenger target = new Messenger(service.onBind(null));
        // Stands between client and service: the service handles each message under a pid other than the sender's.
        Messenger proxy = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            // The service sees a pid one above the value in arg1. For example, an arg1 of 100 runs
            // the service's handling as pid 101.
            ShadowProcess.setPid(message.arg1 + 1);
            // A copy is sent, because a Message that is already being dispatched cannot be
            // enqueued again.
            try { target.send(Message.obtain(message)); } catch (Exception e) { throw new IllegalStateException(e); }
            return true;
        }));
        Intent intent = new Intent(Behind.app(), DrawReadService.class);
        // Binding to DrawReadService with this intent returns the proxy's binder, so every message
        // from the activity passes through the proxy.
        shadowOf((Application) Behind.app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), proxy.getBinder());
    }

    @After
    public void tearDown() { hold.countDown(); server.stop(0); service.client.close(); }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * The host call runs off the main thread, as the page's calls do, and returns whether the
     * submission was accepted.
     */
    boolean draw(String id, String json) throws Exception { return Behind.onWorker(() -> Behind.host(activity).draw(id, json)); }

    /** Idles the main looper until the page is handed receive(...) for this id. */
    JSONObject received(String id) throws Exception {
        // Only the latest script can be seen, so each pass idles the looper and then checks
        // whether that script is a receive call for this id.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = Behind.lastScript(activity);
            String prefix = "globalThis.AndroidNativePlatform?.receive(";
            if (script != null && script.startsWith(prefix)) {
                // The prefix and the trailing ')' are removed, which leaves the JSON argument.
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (id.equals(message.getString("id"))) return message;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no receive for " + id);
    }

    @Test
    public void drawReadsLoopback() throws Exception {
        assertTrue(draw("d1", new JSONObject().put("url", url("/ok")).toString()));
        JSONObject message = received("d1");
        assertTrue(message.getBoolean("ok"));
        assertEquals(200, message.getInt("status"));
        assertEquals(BODY, message.getString("body"));
        // After a completed read, no request is left in the manager or in the service.
        assertTrue(activity.drawManager.requests.isEmpty());
        assertTrue(service.pendingRequests.isEmpty());
    }

    @Test
    public void requestWithoutUsableUrlIsInvalid() throws Exception {
        // A file: URL is refused, and so is a request with no url; both answer with
        // draw-request-invalid.
        assertTrue(draw("d2", "{\"url\":\"file:///etc/hosts\"}"));
        assertEquals("draw-request-invalid", received("d2").getString("code"));
        assertTrue(draw("d3", "{}"));
        JSONObject message = received("d3");
        assertFalse(message.getBoolean("ok"));
        assertEquals("draw-request-invalid", message.getString("code"));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // With a 1000 ms timeout and a silent server, the read ends with draw-timeout and its task
        // is removed from the client.
        assertTrue(draw("d4", new JSONObject().put("url", url("/slow")).put("timeoutMs", 1000).toString()));
        assertEquals("draw-timeout", received("d4").getString("code"));
        assertTrue(service.client.tasks.isEmpty());
    }

    @Test
    public void pauseCancelsPendingReads() throws Exception {
        assertTrue(draw("d5", new JSONObject().put("url", url("/slow")).toString()));
        // A pending id is refused.
        assertFalse(draw("d5", new JSONObject().put("url", url("/slow")).toString()));
        long end = System.currentTimeMillis() + 5_000;
        // This waits until the service's client holds the task, so that pause cancels a read
        // already in flight.
        while (!service.client.tasks.containsKey("d5") && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        assertTrue(service.client.tasks.containsKey("d5"));
        // Pausing cancels the pending read, clears both request tables and stops the manager from
        // taking new submissions.
        controller.pause();
        assertEquals("draw-cancelled", received("d5").getString("code"));
        assertTrue(service.client.tasks.isEmpty());
        assertTrue(service.pendingRequests.isEmpty());
        // Inactive: no new submissions.
        assertFalse(draw("d6", new JSONObject().put("url", url("/ok")).toString()));
    }

    @Test
    public void parseAndBoundRules() throws Exception {
        // With no timeoutMs the default is 30000. A value of 5 is raised to 1000, 600000 is cut to
        // 60000, and 2500 is kept as it is.
        assertEquals(30_000, DrawRequestManager.timeoutFor(DrawRequestManager.parseRequest("{\"url\":\"https://localhost/a\"}")));
        assertEquals(1_000, DrawRequestManager.timeoutFor(DrawRequestManager.parseRequest("{\"url\":\"http://127.0.0.1:8/\",\"timeoutMs\":5}")));
        assertEquals(60_000, DrawRequestManager.timeoutFor(new JSONObject("{\"timeoutMs\":600000}")));
        assertEquals(2_500, DrawRequestManager.timeoutFor(new JSONObject("{\"timeoutMs\":2500}")));
        // Refused: input that is not JSON, a missing url, a non-http scheme, a URL with no host, a
        // relative URL and a timeout that is not a number.
        for (String bad : new String[]{"not json", "{}", "{\"url\":\"ftp://127.0.0.1/\"}", "{\"url\":\"http:///x\"}",
                "{\"url\":\"/relative\"}", "{\"url\":\"http://127.0.0.1/\",\"timeoutMs\":\"soon\"}"}) {
            try { DrawRequestManager.parseRequest(bad); fail(bad); } catch (Exception expected) {}
        }
        JSONObject error = DrawRequestManager.errorResponse("x", "draw-busy");
        assertEquals("x", error.getString("id")); assertFalse(error.getBoolean("ok")); assertEquals("draw-busy", error.getString("code"));
    }
}
