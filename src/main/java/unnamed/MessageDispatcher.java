/*
 * Routes Handler messages to one of four targets, chosen by the kind fixed at construction: kind 0
 * handles DrawManager result notices, 1 handles DrawReadService draw and cancel requests, 2
 * handles a FirstResultConsumer status reply, and any other kind handles a ShareReadService read
 * request. The target must be of the class its kind expects, or the cast throws. The request
 * branches check the sender and the bundle first, and when they refuse they close any received
 * descriptors and send an error reply.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.quaretor.app.platform.DrawReadService;
import com.quaretor.app.platform.ShareReadService;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public final class MessageDispatcher implements Handler.Callback {
    /**
     * Selects both the branch taken and the class target is cast to.
     */
    public final int kind;
    public final Object target;

    public MessageDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (kind) {
        case 0 -> {
            var manager = (DrawManager) target;
            switch (message.what) {
            // A what-4 message whose id matches no pending request, or whose request has already
            // finished, is ignored, so a late reply cannot finish a request twice. Without an
            // error string, reading the result is handed to the manager's executor as
            // RunnableDispatcher kind 0, and a rejected submission finishes the request with
            // draw-busy. With an error string, the request finishes with that string.
            case 4 -> {
                var bundle = message.getData();
                var request = manager.requests.get(bundle.getString("id", ""));
                if (request != null) {
                    var failure = bundle.getString("error");
                    var requestId = request.requestId;
                    if (!request.finished.get()) {
                        if (failure == null) {
                            try {
                                request.manager.executor.execute(new RunnableDispatcher(request, 0));
                            } catch (RejectedExecutionException error) {
                                request.finish(DrawRequestManager.errorResponse(requestId, "draw-busy"), false);
                            }
                        } else {
                            request.finish(DrawRequestManager.errorResponse(requestId, failure), false);
                        }
                    }
                }
            }
            }
        }
        case 1 -> {
            var service = (DrawReadService) target;
            switch (message.what) {
            case 1 -> {
                var bundle = message.getData();
                // The class loader must be set before getParcelable so the ParcelFileDescriptor
                // can be unparcelled.
                bundle.setClassLoader(ParcelFileDescriptor.class.getClassLoader());
                var output = (ParcelFileDescriptor) bundle.getParcelable("output");
                var replyTo = message.replyTo;
                var requestId = bundle.getString("id", "");
                // Refuses a sender whose arg1 equals this process's pid, an id that is not 1 to
                // 128 letters, digits, dots, underscores, colons or hyphens ("a:b-1" passes; an
                // empty or 129-character id fails), a missing output or replyTo, and an id that is
                // already pending.
                if (message.arg1 == android.os.Process.myPid() || !requestId.matches("[A-Za-z0-9._:-]{1,128}") || output == null || replyTo == null || service.pendingRequests.containsKey(requestId)) {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                    DrawReadService.sendResult(replyTo, requestId, "draw-process-unavailable");
                } else {
                    // Once set, RunnableDispatcher kind 1 kills this process when it runs.
                    service.killOnDestroy = true;
                    var session = new DrawSession(output, replyTo);
                    // The session is stored under its id before parsing, so both the timeout task
                    // and the invalid-request path below run with it already pending.
                    service.pendingRequests.put(requestId, session);
                    try {
                        var request = DrawRequestManager.parseRequest(bundle.getString("request"));
                        var timeout = DrawRequestManager.timeoutFor(request);
                        session.task = new TaskRunnable(service, session, requestId, 0);
                        // The watchdog fires 100 ms after the request's own timeout, leaving the
                        // client its full time first.
                        service.mainHandler.postDelayed(session.task, timeout + 100);
                        service.client.submit(requestId, request.toString());
                    } catch (Exception error) {
                        service.handleResponse(DrawRequestManager.errorResponse(requestId, "draw-request-invalid"));
                    }
                }
            }
            // A cancel completes the matching task with draw-cancelled; with no client or an
            // unknown id it does nothing.
            case 2 -> {
                if (service.client != null) {
                    var client = service.client;
                    var task = client.tasks.get(message.getData().getString("id", ""));
                    if (task != null) {
                        task.complete(DrawRequestManager.errorResponse(task.requestId, "draw-cancelled"));
                    }
                }
            }
            }
        }
        case 2 -> {
            var consumer = (FirstResultConsumer) target;
            if (message.what == 1) {
                // A true ok flag passes null; otherwise the sent error or a fixed fallback message
                // is passed.
                consumer.accept(message.getData().getBoolean("ok") ? null : message.getData().getString("error", "\u5206\u4eab\u8bfb\u53d6\u5931\u8d25"));
            }
        }
        default -> {
            var service = (ShareReadService) target;
            if (message.what == 1) {
                var bundle = message.getData();
                bundle.setClassLoader(ParcelFileDescriptor.class.getClassLoader());
                var input = (ParcelFileDescriptor) bundle.getParcelable("input");
                var output = (ParcelFileDescriptor) bundle.getParcelable("output");
                var replyTo = message.replyTo;
                // Refuses when the license check is not active, when killEnabled is already set,
                // when a descriptor or replyTo is missing, or when the sender's pid equals this
                // process's pid. Accepting sets killEnabled, so the same check then refuses any
                // further request while the flag stays set.
                if (!LicenseManager.getInstance(service).check().isActive() || service.killEnabled || input == null || output == null || replyTo == null || message.arg1 == android.os.Process.myPid()) {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                    ShareReadService.sendStatus(replyTo, "\u5206\u4eab\u8bfb\u53d6\u8fdb\u7a0b\u4e0d\u53ef\u7528\uff0c\u539f\u59cb\u5206\u4eab\u5df2\u4fdd\u7559");
                } else {
                    service.restartEnabled = true;
                    service.killEnabled = true;
                    // Cleanup is scheduled 5 seconds after acceptance, and the read itself runs on
                    // the worker as DispatchTask kind 2.
                    service.mainHandler.postDelayed(service.cleanupTask, 5_000);
                    service.worker.execute(new DispatchTask(service, input, output, replyTo, 2));
                }
            }
        }
        }
        // Every message counts as handled, including unknown what values.
        return true;
    }
}
