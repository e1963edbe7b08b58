/*
 * Reads a shared payload off the main thread for one activity session and attaches the resulting
 * text to the share store under requestId. The session is checked before the read and again inside
 * activity.lock just before the attach, so a session that ended during the read does not receive
 * the text. The follow-up action is posted only if the session is still current. Any failure goes
 * to recordShareFailure, and requestKey is always removed from inFlightShares, so the same share
 * can be requested again. Both kind values run the same steps.
 */
package unnamed;

import com.quaretor.app.MainActivity;

import org.json.JSONObject;

public final class NativeActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final long session;
    public final ShareInbox store;
    public final JSONObject request;
    public final String requestId;
    public final String requestKey;

    public NativeActionTask(MainActivity activity, long session, ShareInbox store, JSONObject request, String requestId, String requestKey, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.store = store;
        this.request = request;
        this.requestId = requestId;
        this.requestKey = requestKey;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0 -> {
            try {
                activity.requireSession(session);
                var text = store.readParts(request);
                // Holding activity.lock keeps the recheck and the attach together against other
                // code that holds the same lock.
                synchronized (activity.lock) {
                    activity.requireSession(session);
                    store.attachText(requestId, text);
                }
                activity.postIfSession(session, new MainActivityAction(activity, 2));
            } catch (Exception error) {
                // Any failure, including a session change, is reported against the same session and
                // request id.
                activity.recordShareFailure(session, store, requestId, error.getMessage());
            } finally {
                activity.inFlightShares.remove(requestKey);
            }
        }
        default -> {
            try {
                activity.requireSession(session);
                var text = store.readParts(request);
                synchronized (activity.lock) {
                    activity.requireSession(session);
                    store.attachText(requestId, text);
                }
                activity.postIfSession(session, new MainActivityAction(activity, 2));
            } catch (Exception error) {
                activity.recordShareFailure(session, store, requestId, error.getMessage());
            } finally {
                activity.inFlightShares.remove(requestKey);
            }
        }
        }
    }
}
