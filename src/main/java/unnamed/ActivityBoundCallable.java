/*
 * Runs the wrapped operation only after the activity's requireSession accepts the captured
 * session. If that check throws, the operation never runs and the exception reaches the caller.
 */
package unnamed;

import com.quaretor.app.MainActivity;

import java.util.concurrent.Callable;

// 先确认会话仍有效，再执行操作
public final class ActivityBoundCallable implements Callable {
    public final MainActivity activity;
    public final long session;
    public final Callable operation;

    public ActivityBoundCallable(MainActivity activity, long session, Callable operation) {
        this.activity = activity;
        this.session = session;
        this.operation = operation;
    }

    @Override
    public final Object call() throws Exception {
        activity.requireSession(session);
        return operation.call();
    }
}
