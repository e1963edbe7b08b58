/*
 * Delivers storage replies to the page by calling its "receiveStorage" handler through
 * evaluateScript.
 */
package unnamed;

import com.quaretor.app.MainActivity;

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
                MainActivity mainActivity = holder.activity;
                String str = this.message;
                StringBuilder sb = new StringBuilder();
                sb.append("{\"ok\":false,\"code\":\"storage-queue-full\",\"id\":");
                // The id is JSON-quoted, so an id of a"b gives
                // {"ok":false,"code":"storage-queue-full","id":"a\"b"}.
                sb.append(JSONObject.quote(str));
                int initialValue = MainActivity.INITIAL_VALUE;
                sb.append("}");
                mainActivity.evaluateScript("receiveStorage", sb.toString());
                return;
            }
            default: {
                MainActivity mainActivity = holder.activity;
                int initialValue = MainActivity.INITIAL_VALUE;
                // Any other kind forwards the message text exactly as it was given.
                mainActivity.evaluateScript("receiveStorage", message);
                return;
            }
        }
    }
}
