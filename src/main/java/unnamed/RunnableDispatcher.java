/*
 * Runs one action on target, chosen by kind. Kind 3 disconnects an HttpURLConnection. Kind 2
 * completes an HttpFetchTask with draw-timeout. Kind 0 reads a DrawRequest's result and finishes
 * it, using draw-process-error on any exception. Kind 4 shows offline activation with a fresh
 * license check. Kinds 1 and default kill the current process when DrawReadService.killOnDestroy
 * or ShareReadService.restartEnabled is set.
 */
package unnamed;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.DrawReadService;
import com.quaretor.app.platform.ShareReadService;

import java.net.HttpURLConnection;

public final class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Object target;

    public RunnableDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 3 -> ((HttpURLConnection) target).disconnect();
        case 2 -> ((HttpFetchTask) target).complete(DrawRequestManager.errorResponse(((HttpFetchTask) target).requestId, "draw-timeout"));
        // MessageDispatcher schedules this kind on the draw manager's executor once a successful
        // result notice arrives.
        case 0 -> {
            var request = (DrawRequest) target;
            try {
                request.finish(request.readResult(), false);
            } catch (Exception error) {
                request.finish(DrawRequestManager.errorResponse(request.requestId, "draw-process-error"), false);
            }
        }
        case 4 -> {
            MainActivity activity = ((ActivityHolder) target).activity;
            activity.showOfflineActivation(activity.licenseManager.check());
        }
        case 1 -> {
            // MessageDispatcher sets this flag when it accepts a draw request; while the flag is
            // unset the process keeps running.
            if (((DrawReadService) target).killOnDestroy) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        default -> {
            if (((ShareReadService) target).restartEnabled) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        }
    }
}
