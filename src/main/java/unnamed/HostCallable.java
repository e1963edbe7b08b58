/*
 * Runs one of four activity operations chosen by action and returns Boolean.TRUE, or the clipboard
 * text for action 1. Action 0 marks the activity suspended and posts RunnableDispatcher kind 4 for
 * the current session. Action 2 handles page load: it hides the startup overlay, sends visibility
 * to the script and delivers pending pricing and shared text. Any other value finishes the
 * activity.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.quaretor.app.MainActivity;

import java.util.concurrent.Callable;

// 在主线程执行的宿主操作
public final class HostCallable implements Callable {
    public final int action;
    public final ActivityHolder host;

    public HostCallable(ActivityHolder activityHolder, int action) {
        this.action = action;
        this.host = activityHolder;
    }

    @Override
    public final Object call() {
        switch (action) {
            case 0:
                this.host.activity.suspended = true;
                host.activity.postIfSession(host.sessionId,
                        new RunnableDispatcher(host, 4));
                return Boolean.TRUE;
            case 1:
                final MainActivity mainActivity = this.host.activity;
                if (!mainActivity.resumed) {
                    throw new IllegalStateException("native-host-hidden");
                }
                // Returns the text of the first clip item whose coerced text is non-null. With no
                // clip or no items the result is the empty string, the same as an item whose text
                // is empty.
                ClipData primaryClip = ((ClipboardManager) mainActivity.getSystemService("clipboard")).getPrimaryClip();
                if (primaryClip != null) {
                    int itemCount = primaryClip.getItemCount();
                    if (itemCount != 0) {
                        for (int i = 0; i < itemCount; i++) {
                            CharSequence text = primaryClip.getItemAt(i).coerceToText(mainActivity);
                            if (text != null) {
                                return text.toString();
                            }
                        }
                    }
                }
                return "";
            case 2:
                this.host.activity.pageLoaded = true;
                // pageLoaded is set and the pending task cancelled before the overlay is hidden
                // and the pending deliveries below run.
                host.activity.cancelPendingTask();
                View view = host.activity.startupOverlay;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                // The resumed state is sent as the string "true" or "false".
                host.activity.evaluateScript("setVisible", Boolean.toString(host.activity.resumed));
                host.activity.deliverPricingReply();
                host.activity.deliverSharedText();
                return Boolean.TRUE;
            default:
                host.activity.finish();
                return Boolean.TRUE;
        }
    }
}
