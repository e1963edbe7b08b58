package unnamed;

import android.webkit.WebView;

import com.quaretor.app.MainActivity;

/**
 * Kind 0 runs a posted task only while its session is still active. Kind 1 is the 30-second page
 * load timeout armed by FeatureProbeCallback and cancelled by page.ready.
 */
public final class DeferredAction implements Runnable {
    public final Object owner;
    public final long session;
    public final Object payload;
    public final int kind;

    public DeferredAction(Object owner, long session, Object payload, int kind) {
        this.owner = owner;
        this.session = session;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                if (((MainActivity) owner).isSessionActive(session)) ((Runnable) payload).run();
                return;
            }
            default: {
                MainActivity activity = ((AppWebViewClient) owner).activity;
                WebView view = (WebView) payload;
                if (activity.pendingTask != this || !activity.isSessionActive(session)
                        || view != activity.webView || activity.pageLoaded) return;
                // Same path as a failed probe: the bridge goes first, then the dialog.
                activity.bridgeActive = false;
                view.removeJavascriptInterface("AndroidNativeHost");
                if (activity.drawManager != null) activity.drawManager.setActive(false);
                activity.showBlockedDialog("离线页面加载超时（30 秒），请反馈此截图；原始快照未修改");
            }
        }
    }
}
