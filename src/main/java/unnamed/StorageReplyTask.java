/*
 * Delivers storage replies to the page by calling its "receiveStorage" handler through
 * evaluateScript.
 */
package unnamed;

import org.json.JSONObject;

// Delivers a storage reply to the page; kind 0 reports a full queue for the given id.
public final class StorageReplyTask implements Runnable {
    public final ActivityHolder holder;
    public final String message;
    public final int kind;
    public StorageReplyTask(ActivityHolder holder, String message, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.message = message;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                StringBuilder sb = new StringBuilder();
                sb.append("{\"ok\":false,\"code\":\"storage-queue-full\",\"id\":");
                // The id is JSON-quoted, so an id of a"b gives
                // {"ok":false,"code":"storage-queue-full","id":"a\"b"}.
                sb.append(JSONObject.quote(message));
                sb.append("}");
                holder.activity.evaluateScript("receiveStorage", sb.toString());
                return;
            }
            default: {
                // Any other kind forwards the message text exactly as it was given.
                holder.activity.evaluateScript("receiveStorage", message);
                return;
            }
        }
    }
}
