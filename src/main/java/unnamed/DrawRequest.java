/*
 * Holds the state of one draw request and ends it exactly once. finish removes it from the
 * manager, cancels the timer, optionally tells the service to stop, unbinds, closes the output
 * descriptor, deletes the result file and finally passes the response to the consumer. readResult
 * loads the service's JSON answer from the result file.
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class DrawRequest {
    public final DrawManager manager;
    public final String requestId;
    public final String request;
    public final AtomicBoolean finished = new AtomicBoolean();
    public final AtomicBoolean unbound = new AtomicBoolean();
    public volatile boolean bound;
    public volatile ScheduledFuture timeoutFuture;
    public volatile Messenger replyMessenger;
    public volatile ParcelFileDescriptor outputDescriptor;
    public volatile File resultFile;
    public final DrawServiceConnection connection = new DrawServiceConnection(this);
    public DrawRequest(DrawManager manager, String requestId, String request) { this.manager = manager; this.requestId = requestId; this.request = request; }

    public final void finish(JSONObject response, boolean notifyProcess) {
        // A timeout, a cancellation and a real reply can race; only the first caller gets past
        // this check, so exactly one response is delivered.
        if (!finished.compareAndSet(false, true)) return;
        // The two-argument remove leaves the entry alone if the id now maps to a different
        // request.
        manager.requests.remove(requestId, this);
        // Passing false means a timer task that is itself calling finish is not interrupted.
        if (timeoutFuture != null) timeoutFuture.cancel(false);
        Messenger reply = replyMessenger;
        if (notifyProcess && reply != null) {
            try {
                Message message = Message.obtain(); message.what = 2; Bundle data = new Bundle();
                data.putString("id", requestId); message.setData(data); reply.send(message);
            } catch (RemoteException ignored) {}
        }
        unbind(); ParcelFileDescriptor descriptor = outputDescriptor;
        if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {} File file = resultFile;
        if (file != null) file.delete(); manager.resultConsumer.accept(response);
    }

    public final JSONObject readResult() throws IOException, JSONException {
        File file = resultFile; if (file == null) throw new IOException("missing draw result");
        try (FileInputStream stream = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            // The cap is checked before each write: with 12,590,000 bytes held, another 8,192
            // would make 12,598,192, so reading stops with an error.
            while ((read = stream.read(buffer)) != -1) { if (out.size() + read > 12_591_104) throw new IOException("draw result exceeds IPC limit"); out.write(buffer, 0, read); }
            JSONObject response = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // optString yields an empty string when id is absent, so a reply without the matching
            // id is rejected.
            if (!requestId.equals(response.optString("id"))) throw new IOException("mismatched draw result"); return response;
        }
    }

    public final void unbind() {
        // Unbinds only when bindService succeeded, and only once.
        if (!bound || !unbound.compareAndSet(false, true)) return;
        try { manager.appContext.unbindService(connection); } catch (IllegalArgumentException ignored) {}
    }
}
