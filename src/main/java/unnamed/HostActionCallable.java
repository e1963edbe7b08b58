/*
 * Performs one of three activity actions chosen by kind and returns Boolean.TRUE on success. The
 * actions are: copy text to the clipboard, clear an accepted share id and redeliver shared text,
 * or open a chooser that shares a PNG by URI. The clipboard and share actions throw
 * IllegalStateException with "native-host-hidden" while the activity is not resumed.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import com.quaretor.app.MainActivity;

import java.util.concurrent.Callable;

// 主线程执行宿主动作并返回布尔结果
public final class HostActionCallable implements Callable {
    public final int kind;
    public final ActivityHolder host;
    public final Comparable payload;

    /**
     * payload must be a String for kinds 0 and 1 and a Uri for any other kind, matching the casts
     * in call.
     */
    public HostActionCallable(ActivityHolder activityHolder, Comparable payload, int kind) {
        this.kind = kind;
        this.host = activityHolder;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        MainActivity activity = host.activity;
        switch (kind) {
            case 0:
                String text = (String) payload;
                if (!activity.resumed) {
                    throw new IllegalStateException("native-host-hidden");
                }
                ((ClipboardManager) activity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("会算", text));
                return Boolean.TRUE;
            case 1:
                String shareId = (String) payload;
                // The accepted id is cleared only when it equals shareId; deliverSharedText runs
                // in either case.
                if (shareId.equals(activity.acceptedSharedId)) {
                    activity.acceptedSharedId = null;
                }
                activity.deliverSharedText();
                return Boolean.TRUE;
            default:
                Uri uri = (Uri) payload;
                if (!activity.resumed) {
                    throw new IllegalStateException("native-host-hidden");
                }
                Intent send = new Intent("android.intent.action.SEND").setType("image/png")
                        .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(ClipData.newRawUri("号码盈亏", uri));
                activity.startActivity(Intent.createChooser(send, "分享号码盈亏图片"));
                return Boolean.TRUE;
        }
    }
}
