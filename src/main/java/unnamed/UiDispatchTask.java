/*
 * The kind decides how target and payload are cast, so the creator must pair them correctly; a
 * mismatched pair fails with ClassCastException inside run. Kind 0 copies the license device code
 * to the clipboard. Kind 1 finishes a DrawRequest with a "draw-timeout" error built from the
 * payload string. Every other kind passes a JSON message to the page's "receive" handler.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.quaretor.app.MainActivity;

import org.json.JSONObject;

// Runs one of several small UI actions, selected by kind.
public final class UiDispatchTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;
    public UiDispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                OfflineActivationView view = (OfflineActivationView) this.target;
                LicenseManager licenseManager = (LicenseManager) this.payload;
                String deviceCode = licenseManager.getDeviceCode();
                // An empty device code leaves the clipboard untouched.
                if (!deviceCode.isEmpty()) {
                    ((ClipboardManager) view.activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("会算授权", deviceCode));
                }
                return;
            }
            case 1: {
                ((DrawRequest) this.target).finish(DrawRequestManager.errorResponse((String) this.payload, "draw-timeout"), true);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                JSONObject message = (JSONObject) this.payload;
                // The message is serialized here, so later changes to the JSONObject do not affect
                // what the page receives.
                mainActivity.evaluateScript("receive", message.toString());
                return;
            }
        }
    }
}
