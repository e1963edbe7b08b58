/*
 * A bound service whose Messenger handler runs on the main looper; onCreate builds and starts a
 * DrawRequestManager that reports back through a DrawReadCallback. handleResponse matches each
 * JSON response to a pending DrawSession by its "id", streams the serialized response into that
 * session's output pipe on success or closes the pipe on failure, then reports the id and any
 * error code to the session's Messenger. onDestroy closes every still-pending pipe, closes the
 * manager and can kill the whole process.
 */
package com.quaretor.app.platform;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.DrawReadCallback;
import unnamed.DrawRequestManager;
import unnamed.DrawSession;
import unnamed.MessageDispatcher;
import unnamed.RunnableDispatcher;

public class DrawReadService extends Service {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Messenger messenger = new Messenger(new Handler(
            Looper.getMainLooper(), new MessageDispatcher(this, 1)));

    /**
     * Sessions keyed by request id; handleResponse removes an entry only if it still maps to the
     * session it handled, so a newer session stored under the same id survives.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, DrawSession>
            pendingRequests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Read into a local copy before use so that onDestroy setting it to null cannot cause a null
     * dereference between the check and the call.
     */
    public volatile DrawRequestManager client;
    public boolean killOnDestroy;

    @Override
    public final IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        client = new DrawRequestManager(new DrawReadCallback(this));
        client.start(true);
    }

    public final void handleResponse(JSONObject response) {
        // A response without an id looks up the key "", and any id with no pending session is
        // ignored without a reply.
        String identifier = response.optString("id", "");
        var request = pendingRequests.get(identifier);
        if (request == null) return;
        String errorCode;
        if (response.optBoolean("ok")) {
            request.cancelled = true;
            // Closing the stream at the end of the try block closes the pipe, so the reader sees
            // end of stream right after the JSON bytes.
            try (var writer = new ParcelFileDescriptor.AutoCloseOutputStream(
                    request.output)) {
                var bytes = response.toString().getBytes(StandardCharsets.UTF_8);
                // A serialized response over 12,591,104 bytes is never written; the pipe is closed
                // and the requester gets "draw-process-error".
                if (bytes.length > 12591104) throw new IOException("draw-response-too-large");
                writer.write(bytes);
                errorCode = null;
            } catch (Exception exception) {
                // Closes the pipe even when the failure came from the write itself, so the reader
                // side is never left waiting.
                try { request.output.close(); } catch (IOException ignored) {}
                errorCode =
                        "draw-process-error";
            }
        } else {
            // The error code comes from the response's "code" field, or "draw-network-error" when
            // that field is missing.
            errorCode = response.optString("code", "draw-network-error");
            try { request.output.close(); } catch (IOException ignored) {}
        }
        pendingRequests.remove(identifier, request);
        // Removes the session's posted task so that it cannot later act on a request that has
        // already been answered.
        if (request.task != null) mainHandler.removeCallbacks(request.task);
        sendResult(request.messenger, identifier, errorCode);
        var active = client;
        if (active != null && active.activeCount.get() >= 3) {
            mainHandler.post(new unnamed.RunnableDispatcher(this, 1));
        }
    }

    @Override
    public final void onDestroy() {
        // Close every pending pipe before releasing the request manager.
        for (var request : pendingRequests.values()) {
            if (request.task != null) mainHandler.removeCallbacks(request.task);
            try { request.output.close(); } catch (IOException ignored) {}
        }
        pendingRequests.clear();
        var active = client;
        // Cleared before close so that a later handleResponse call sees null and skips the
        // active-count check.
        client = null;
        if (active != null) active.close();
        super.onDestroy();
        if (killOnDestroy) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * A null errorCode means success and leaves out the "error" key; a RemoteException from a
     * requester that has gone away is ignored.
     */
    public static void sendResult(Messenger messenger, String requestId, String errorCode) {
        if (messenger == null) return;
        var message = Message.obtain();
        message.what = 4;
        var data = new Bundle();
        data.putString("id", requestId);
        if (errorCode != null) data.putString("error", errorCode);
        message.setData(data);
        try { messenger.send(message); } catch (RemoteException ignored) {}
    }
}
