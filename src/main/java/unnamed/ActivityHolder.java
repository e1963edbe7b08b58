/*
 * Serves page requests for one session of the activity. request checks the session and answers
 * synchronously through handleRequest, turning any exception into an ok:false reply with the
 * message as code. storage queues work on the secondary executor, and draw hands requests to the
 * draw manager. Actions that must touch the UI go through callOnUi, which runs them on the main
 * thread for this session and rethrows the underlying exception.
 */
package unnamed;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.ImageShareProvider;
import com.zenrevo.license.QslLicense;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

// 页面的 AndroidNativeHost 接口：同步请求、排队存储和开奖读取
public final class ActivityHolder {
    public final MainActivity activity;
    public final long sessionId;

    public ActivityHolder(MainActivity activity, long sessionId) {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    /**
     * Answers one request as a JSON object string; failures are thrown with a code as message.
     */
    public final String handleRequest(String request, boolean storageOnly) throws Exception {
        JSONObject json = NativeRequests.parse(request, storageOnly);
        // Missing or null "expected" means the key must be absent.
        String expected = json.isNull("expected") ? null : json.getString("expected");
        // Actions that break instead of returning reply with the bare {"ok":true} at the end.
        switch (json.getString("action")) {
            case "storage.get": {
                String value = activity.snapshotStore.loadSnapshot(json.getString("key"));
                // An absent value is sent as JSON null rather than dropped, so the reply always
                // has a value key.
                return new JSONObject().put("ok", true).put("value", value == null ? JSONObject.NULL : value).toString();
            }
            case "storage.set":
                activity.snapshotStore.saveSnapshot(json.getString("key"), expected, json.getString("value"));
                break;
            case "storage.remove":
                // Removal is a save with a null value, under the same expected check as a set.
                activity.snapshotStore.saveSnapshot(json.getString("key"), expected, null);
                break;
            case "license.info": {
                LicenseStatus status = activity.licenseManager.check();
                // expiresAtMillis is filled from status.windowStart; the device code comes from
                // the licence manager, not from status.
                return new JSONObject().put("ok", true).put("state", status.state).put("message", status.message)
                        .put("expiresAtMillis", status.windowStart)
                        .put("deviceCode", activity.licenseManager.getDeviceCode()).toString();
            }
            case "license.renew":
                return QslLicense.renewJson(activity, json.getString("text"));
            case "license.manage":
                // The number given to HostCallable picks the main-thread operation: 0 here, 1 for
                // clipboard.read, 2 for page.ready and 3 for app.exit.
                callOnUi(new HostCallable(this, 0));
                break;
            case "pricing.import":
                // Import passes null as the text where export passes the page's text, both with
                // the same id.
                callOnUi(new ExportDocumentTask(this, null, json.getString("id")));
                break;
            case "pricing.export":
                callOnUi(new ExportDocumentTask(this, json.getString("text"), json.getString("id")));
                break;
            case "clipboard.read":
                return new JSONObject().put("ok", true).put("value", callOnUi(new HostCallable(this, 1))).toString();
            case "clipboard.write":
                callOnUi(new HostActionCallable(this, json.getString("text"), 0));
                break;
            case "share.image": {
                // The data URL is decoded and the cache file written on this calling thread; only
                // the share step goes to the main thread.
                Uri uri = ImageShareProvider.saveImageToCache(activity,
                        ImageShareProvider.decodeDataUri(json.getString("dataUrl")));
                callOnUi(new HostActionCallable(this, uri, 2));
                break;
            }
            case "share.ack":
                activity.shareStore.ack(json.getString("id"));
                callOnUi(new HostActionCallable(this, json.getString("id"), 1));
                break;
            case "page.ready":
                callOnUi(new HostCallable(this, 2));
                break;
            case "app.exit":
                callOnUi(new HostCallable(this, 3));
                break;
            default:
                throw new IllegalArgumentException("native-action-denied");
        }
        return "{\"ok\":true}";
    }

    // Runs on the main thread; a failure there is thrown as itself, so its code reaches the page.
    public final Object callOnUi(Callable operation) throws Exception {
        try {
            return MainActivity.callOnUiThread(activity, sessionId, operation);
        } catch (ExecutionException error) {
            // The cause is thrown when it is an Exception, so a code thrown on the main thread
            // keeps its message; an Error cause leaves the ExecutionException itself.
            throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
        }
    }

    @JavascriptInterface
    public final String request(String json) {
        try {
            // A stale session throws here and is answered as an error reply like any other
            // failure.
            activity.requireSession(sessionId);
            return handleRequest(json, false);
        } catch (Exception error) {
            try {
                // An exception without a message is reported as native-request-failed.
                return new JSONObject().put("ok", false)
                        .put("code", error.getMessage() == null ? "native-request-failed" : error.getMessage()).toString();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Queues a storage request; its reply reaches the page's receiveStorage. False when the
     * session is gone or the id is already queued.
     */
    @JavascriptInterface
    public final boolean storage(String id, String json) {
        // The session is checked before the id is reserved; Set.add returning false rejects an id
        // that is already queued.
        if (!activity.isSessionActive(sessionId) || !activity.queuedStorageIds.add(id)) return false;
        try {
            activity.secondaryExecutor.execute(new DispatchTask(this, json, id, id, 1));
        } catch (RejectedExecutionException error) {
            // The id is released so the page may use it again, and a StorageReplyTask is posted
            // through postIfSession; true is still returned.
            activity.queuedStorageIds.remove(id);
            activity.postIfSession(sessionId, new StorageReplyTask(this, id, 0));
        }
        return true;
    }

    @JavascriptInterface
    public final boolean draw(String id, String json) {
        return activity.isSessionActive(sessionId) && activity.drawManager.submit(id, json);
    }
}
