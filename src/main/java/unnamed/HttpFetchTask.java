/*
 * Performs one fetch on the manager's executor and reports the outcome through complete, which
 * also unregisters the task and cancels its scheduled jobs. Two jobs are put on the manager's
 * scheduler for the timeout, so a stalled fetch is ended even while blocked in I/O. Oversized
 * bodies, failures and timeouts each become an error response with its own code.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One GET bounded by its timeout. complete() lets only the first response through.
 */
public final class HttpFetchTask implements Runnable {
    /**
     * Takes the charset value from a Content-Type such as text/html; charset="utf-8", giving
     * utf-8.
     */
    public static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
    public final DrawRequestManager manager;
    public final String requestId;
    public final URL url;
    public final int timeout;
    public final AtomicBoolean completed = new AtomicBoolean();
    public volatile ScheduledFuture disconnectFuture;
    public volatile ScheduledFuture timeoutFuture;
    public HttpFetchTask(DrawRequestManager manager, String requestId, URL url, int timeout) { this.manager = manager; this.requestId = requestId; this.url = url; this.timeout = timeout; }

    public final void complete(JSONObject response) {
        if (!completed.compareAndSet(false, true)) return;
        // The two-argument remove drops the entry only while it still maps to this task.
        manager.tasks.remove(requestId, this);
        if (disconnectFuture != null) disconnectFuture.cancel(false);
        if (timeoutFuture != null) timeoutFuture.cancel(false);
        manager.callback.accept(response);
    }

    @Override public final void run() {
        // Counted and timed before the connection opens, so the timeout test in the catch measures
        // from here.
        manager.activeCount.incrementAndGet(); long start = System.nanoTime();
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
            // The disconnect is queued first, so it runs just before the draw-timeout completion.
            disconnectFuture = manager.scheduler.schedule(new RunnableDispatcher(connection, 3), timeout, TimeUnit.MILLISECONDS);
            timeoutFuture = manager.scheduler.schedule(new RunnableDispatcher(this, 2), timeout, TimeUnit.MILLISECONDS);
            int status = connection.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Statuses of 400 and up read the error stream, which may be null; the loop then
            // leaves the body empty.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int read;
                // Reads at most 12 MiB; one byte more makes the response too large.
                while (stream != null && (read = stream.read(buffer)) != -1) {
                    // The limit is 12,582,912 bytes; a body of exactly that size is allowed.
                    if (out.size() + read > 12 * 1024 * 1024) { complete(DrawRequestManager.errorResponse(requestId, "draw-response-too-large")); return; }
                    out.write(buffer, 0, read);
                }
            }
            String type = connection.getContentType(); Matcher charset = CHARSET.matcher(type == null ? "" : type);
            // An unknown charset name throws here and is reported by the catch as a network error
            // or a timeout.
            String body = out.toString(charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
            complete(new JSONObject().put("id", requestId).put("ok", true).put("status", status).put("body", body));
        } catch (Exception failure) {
            // A failure at or past the timeout comes from the disconnect, so it counts as draw-timeout.
            complete(DrawRequestManager.errorResponse(requestId, System.nanoTime() - start >= timeout * 1_000_000L ? "draw-timeout" : "draw-network-error"));
        } finally { manager.activeCount.decrementAndGet(); }
    }
}
