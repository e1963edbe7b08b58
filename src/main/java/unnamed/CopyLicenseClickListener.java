/*
 * Copies a fixed string to the system clipboard when a dialog button is pressed, using the
 * clipboard service of the view's activity. DeactivateClickListener passes the deactivation
 * receipt here. An empty string leaves the clipboard untouched.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

// 点击时将文本复制到剪贴板
public final class CopyLicenseClickListener implements DialogInterface.OnClickListener {
    public final OfflineActivationView view;
    public final String code;

    public CopyLicenseClickListener(OfflineActivationView offlineActivationView, String str) {
        this.view = offlineActivationView;
        this.code = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.code;
        if (!str.isEmpty()) {
            ((ClipboardManager) this.view.activity.getSystemService("clipboard"))
                    .setPrimaryClip(ClipData.newPlainText("会算授权", str));
        }
    }
}
