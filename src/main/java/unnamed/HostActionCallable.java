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
    /**
     * The payload is a String for kinds 0 and 1 and a Uri otherwise. A wrong type fails at the
     * cast.
     */
    public final Comparable payload;

    public HostActionCallable(ActivityHolder activityHolder, Comparable payload, int kind) {
        this.kind = kind;
        this.host = activityHolder;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        Comparable payload = this.payload;
        ActivityHolder holder = this.host;
        switch (kind) {
            case 0:
                String str = (String) payload;
                MainActivity mainActivity = holder.activity;
                // Clipboard writes are refused while the activity is not resumed, the same as
                // reads.
                if (!mainActivity.resumed) {
                    throw new IllegalStateException("native-host-hidden");
                }
                ((ClipboardManager) mainActivity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("会算", str));
                return Boolean.TRUE;
            case 1:
                String str2 = (String) payload;
                MainActivity mainActivity2 = holder.activity;
                // The accepted id is cleared only when it matches, so a newer share is not
                // dropped. Delivery is retried in either case.
                if (str2.equals(mainActivity2.acceptedSharedId)) {
                    mainActivity2.acceptedSharedId = null;
                }
                mainActivity2.deliverSharedText();
                return Boolean.TRUE;
            default:
                Uri uri = (Uri) payload;
                MainActivity mainActivity3 = holder.activity;
                if (!mainActivity3.resumed) {
                    throw new IllegalStateException("native-host-hidden");
                }
                Intent addFlags = new Intent("android.intent.action.SEND").setType("image/png")
                        .putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                addFlags.setClipData(ClipData.newRawUri("号码盈亏", uri));
                mainActivity3.startActivity(Intent.createChooser(addFlags, "分享号码盈亏图片"));
                return Boolean.TRUE;
        }
    }
}
