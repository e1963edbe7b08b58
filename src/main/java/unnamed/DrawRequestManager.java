package unnamed;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the HTTP fetches of the draw process, one HttpFetchTask per request id. Every response goes
 * to the callback once.
 */
public final class DrawRequestManager {
    public final Consumer callback;
    public final ConcurrentHashMap<String, HttpFetchTask> tasks = new ConcurrentHashMap<>();
    /**
     * Fetch threads still running; a thread stuck in I/O stays counted after its task completed.
     */
    public final AtomicInteger activeCount = new AtomicInteger();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public volatile boolean open;
    public DrawRequestManager(Consumer callback) { this.callback = callback; }
    public final void start(boolean value) { open = value; }
    /**
     * Throws for an unparseable request. Once shut, a submission answers draw-process-unavailable.
     */
    public final void submit(String requestId, String request) throws Exception {
        JSONObject parsed = parseRequest(request);
        if (!open) { callback.accept(errorResponse(requestId, "draw-process-unavailable")); return; }
        HttpFetchTask task = new HttpFetchTask(this, requestId, URI.create(parsed.getString("url")).toURL(), timeoutFor(parsed));
        tasks.put(requestId, task); executor.execute(task);
    }
    /**
     * Tasks complete with draw-cancelled before shutdownNow interrupts the threads.
     */
    public final void close() {
        open = false;
        for (HttpFetchTask task : tasks.values()) task.complete(errorResponse(task.requestId, "draw-cancelled"));
        scheduler.shutdownNow(); executor.shutdownNow();
    }
    public static JSONObject errorResponse(String id, String code) { return new JSONObject(Map.of("id", id, "ok", false, "code", code)); }
    /**
     * Accepts only an http or https url with a host and a numeric timeoutMs when present.
     */
    public static JSONObject parseRequest(String request) throws JSONException {
        JSONObject parsed = new JSONObject(request); URI url = URI.create(parsed.getString("url")); String scheme = url.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || url.getHost() == null) throw new JSONException("draw-request-invalid");
        if (parsed.has("timeoutMs")) parsed.getLong("timeoutMs"); return parsed;
    }
    /**
     * timeoutMs held to 1,000..60,000 ms; 30,000 when absent.
     */
    public static int timeoutFor(JSONObject request) { return (int) Math.max(1_000, Math.min(60_000, request.optLong("timeoutMs", 30_000))); }
}
