/*
 * Runs each draw request in DrawReadService. submit registers a DrawRequest by id, arms its
 * timeout and binds the service, and replies arrive on the main thread through messenger. Every
 * request ends through DrawRequest.finish, which removes it from requests; setActive(false) and
 * close end all pending requests as cancelled.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.DrawReadService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DrawManager implements AutoCloseable {
    public final Context appContext;
    public final DrawResultConsumer resultConsumer;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * At most two tasks run and six wait; AbortPolicy rejects any further submission with
     * RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(6), new ThreadPoolExecutor.AbortPolicy());
    public final ConcurrentHashMap<String, DrawRequest> requests = new ConcurrentHashMap<>();
    /**
     * Passed to the service as replyTo, so its replies are handled on the main looper by
     * MessageDispatcher in mode 0.
     */
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageDispatcher(this, 0)));
    public volatile boolean active; public volatile boolean closed;
    public DrawManager(MainActivity activity, DrawResultConsumer consumer) { appContext = activity.getApplicationContext(); resultConsumer = consumer; }
    /**
     * Cancelling notifies the service process. ConcurrentHashMap allows iterating values while
     * finish removes entries.
     */
    public final synchronized void setActive(boolean value) { active = value; if (!value) for (DrawRequest request : requests.values()) request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-cancelled"), true); }
    /**
     * Registers the request, arms draw-timeout 1 s after the service's own watchdog (timeout + 100 ms)
     * and binds DrawReadService. An unparseable request still goes (default 30 s) so the service
     * answers draw-request-invalid.
     */
    public final synchronized boolean submit(String requestId, String request) {
        if (closed || !active || requests.containsKey(requestId)) return false;
        DrawRequest drawRequest = new DrawRequest(this, requestId, request); requests.put(requestId, drawRequest);
        // For example, a parsed timeout of 5,000 ms fires draw-timeout at 6,100 ms, and an
        // unparseable request fires at 31,100 ms.
        long timeout; try { timeout = DrawRequestManager.timeoutFor(DrawRequestManager.parseRequest(request)); } catch (Exception invalid) { timeout = 30_000; }
        drawRequest.timeoutFuture = scheduler.schedule(new UiDispatchTask(drawRequest, requestId, 1), timeout + 1_100, TimeUnit.MILLISECONDS);
        drawRequest.bound = appContext.bindService(new Intent(appContext, DrawReadService.class), drawRequest.connection, Context.BIND_AUTO_CREATE);
        // A failed bind is finished at once with draw-process-unavailable, yet true is still
        // returned because the result reaches the consumer.
        if (!drawRequest.bound) drawRequest.finish(DrawRequestManager.errorResponse(requestId, "draw-process-unavailable"), false);
        return true;
    }
    @Override public final synchronized void close() { closed = true; setActive(false); scheduler.shutdownNow(); executor.shutdownNow(); }
}
