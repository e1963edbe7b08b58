/*
 * Runs one of three deferred jobs chosen by kind, casting context and payload to match: kind 0
 * ends a DrawReadService draw session, kind 1 records a failed share id and shows its dialog, and
 * any other kind cancels a ShareReadService cleanup and reports status.
 */
package unnamed;

import android.app.Service;
import android.content.ContextWrapper;
import android.os.Messenger;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.DrawReadService;
import com.quaretor.app.platform.ShareReadService;

public final class TaskRunnable implements Runnable {
    public final String tag;
    public final Object payload;
    public final ContextWrapper context;
    public final int kind;
    public TaskRunnable(MainActivity activity, String id, String failure) { kind=1; context=activity; tag=id; payload=failure; }
    public TaskRunnable(Service service, Object session, String id, int kind) { this.kind=kind; context=service; payload=session; tag=id; }
    /**
     * In kind 0 a cancelled session skips the rest and kills the process only if killOnDestroy is
     * set; otherwise a still-pending request gets a draw-cancelled error, and with killOnDestroy
     * set the process is killed once three or more tasks are active.
     */
    @Override public final void run() { switch(kind){case 0:{DrawReadService s=(DrawReadService)context;DrawSession sessionState=(DrawSession)payload;String id=tag;if(sessionState.cancelled){if(s.killOnDestroy)android.os.Process.killProcess(android.os.Process.myPid());break;}if(s.pendingRequests.containsKey(id)){HttpFetchTask req=s.client.tasks.get(id);if(req!=null)req.complete(DrawRequestManager.errorResponse(req.requestId,"draw-cancelled"));}if(s.client.activeCount.get()>=3&&s.killOnDestroy)android.os.Process.killProcess(android.os.Process.myPid());break;}case 1:{MainActivity m=(MainActivity)context;String id=tag,failure=(String)payload;m.failedShareIds.add(id);m.showShareFailureDialog(id,failure);break;}default:{ShareReadService service=(ShareReadService)context;Messenger messenger=(Messenger)payload;String id=tag;service.mainHandler.removeCallbacks(service.cleanupTask);service.killEnabled=false;ShareReadService.sendStatus(messenger,id);}} }
}
