/*
 * Handles a button on a share dialog: kind 0 retries reading one pending share, and any other kind
 * dismisses it.
 */
package unnamed;

import android.content.DialogInterface;

import com.quaretor.app.MainActivity;

import org.json.JSONObject;

public final class ShareDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String shareId;
    public final long sessionId;
    public final int kind;
    public ShareDialogListener(MainActivity activity, long sessionId, String shareId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.sessionId = sessionId;
        this.shareId = shareId;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind){case 0:{
        // Both the dialog's session and the activity's current session must still be active; the
        // retry then runs under the current one.
        if (!activity.isSessionActive(sessionId)) return;
        long currentSessionId = activity.sessionId;
        ShareInbox store = activity.shareStore;
        if (!activity.isSessionActive(currentSessionId) || store == null) return;
        try {
            java.util.ArrayList<JSONObject> items = activity.shareStore.getItems();
            for (JSONObject item: items) {
                String itemKey = currentSessionId + ":" + shareId;
                // inFlightShares.add fails for a key already running, so repeated taps start one
                // NativeActionTask per session and share id; an id not in the inbox does nothing.
                if (shareId.equals(item.getString("id")) && activity.inFlightShares.add(itemKey)) { activity.workerExecutor.execute(new NativeActionTask(activity, currentSessionId, store, item, shareId, itemKey, 1)); return; }
            }
        } catch (Exception ignored) { activity.inFlightShares.remove(currentSessionId + ":" + shareId); activity.showToast("重试未完成，请稍后再试"); }break;}
        default:{
        try {
            activity.requireSession(sessionId);
            ShareInbox inbox = activity.shareStore;
            // Dismissing passes failed as true, so a share whose text was never read can still be
            // removed and acked; the inbox lock is taken because moveToAcked is not synchronized.
            synchronized (inbox) { inbox.moveToAcked(shareId, true); }
            if (shareId.equals(activity.acceptedSharedId)) activity.acceptedSharedId = null;
            activity.deliverSharedText();
        } catch (Exception ignored) { activity.showToast("未能忽略本次分享，请重试"); }}
        }
    }
}
