/*
 * Bridges one DrawRequest to DrawReadService. On connection it creates a temporary result file in
 * the cache directory and opens it write-only and truncated. It then sends a what=1 message
 * carrying this process id, the manager's reply messenger, the request id, the request text and
 * the output descriptor. Setup failures and a null binding end the request as
 * draw-process-unavailable; disconnection or a dead binding end it as draw-timeout.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.io.File;

public final class DrawServiceConnection implements ServiceConnection {
    public final DrawRequest request;

    public DrawServiceConnection(DrawRequest request) { this.request = request; }

    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The request may already have been ended by timeout or cancellation, so nothing is
        // created for it.
        if (request.finished.get()) return;
        request.replyMessenger = new Messenger(binder);
        try {
            request.resultFile = File.createTempFile("draw-read-", ".response", request.manager.appContext.getCacheDir());
            request.outputDescriptor = ParcelFileDescriptor.open(request.resultFile, ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_TRUNCATE);
            Message message = Message.obtain(); message.what = 1; message.arg1 = android.os.Process.myPid();
            message.replyTo = request.manager.messenger;
            Bundle data = new Bundle(); data.putString("id", request.requestId); data.putString("request", request.request);
            data.putParcelable("output", request.outputDescriptor); message.setData(data); request.replyMessenger.send(message);
        } catch (Exception exception) { request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-process-unavailable"), false); }
    }
    @Override public final void onServiceDisconnected(ComponentName name) { request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-timeout"), false); }
    @Override public final void onBindingDied(ComponentName name) { request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-timeout"), false); }
    @Override public final void onNullBinding(ComponentName name) { request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-process-unavailable"), false); }
}
