/*
 * Handles the probe's bitmask string for the same session and WebView. When all six bits are set
 * and the page has not yet loaded, it arms a 30-second DeferredAction in mode 1. Otherwise it
 * detaches the bridge, deactivates any draw manager and shows a blocking message naming the
 * WebView version. The message separates a failed probe, missing standard features, and the case
 * where only the native platform object is absent.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quaretor.app.MainActivity;

public final class FeatureProbeCallback implements ValueCallback<String> {

    public final AppWebViewClient client;
    public final long navigationId;
    public final WebView webView;

    public FeatureProbeCallback(AppWebViewClient client, long navigationId, WebView webView) {
        this.client = client;
        this.navigationId = navigationId;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String raw) {
        MainActivity activity = client.activity;
        if (!activity.isSessionActive(navigationId) || webView != activity.webView) {
            return;
        }
        int features = -1;
        try {
            // evaluateJavascript returns the result as JSON text; a number parses, while "null" or
            // quoted text leaves features at -1.
            features = Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            // 无法解析时按检测失败处理。
        }
        // 63 表示探测脚本的六项功能全部可用。
        if (features == 63) {
            if (activity.pageLoaded) {
                return;
            }
            // Replaces any earlier pending task so only one timeout is active.
            activity.cancelPendingTask();
            DeferredAction timeout = new DeferredAction(client, navigationId, webView, 1);
            activity.pendingTask = timeout;
            activity.taskHandler.postDelayed(timeout, 30000L);
            return;
        }

        activity.bridgeActive = false;
        webView.removeJavascriptInterface("AndroidNativeHost");
        DrawManager session = activity.drawManager;
        if (session != null) {
            session.setActive(false);
        }
        String versionName = "未知";
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
                versionName = info.versionName;
            }
        } catch (RuntimeException ignored) {
            // 读取失败时显示“未知”。
        }
        final String message;
        if (features < 0) {
            message = "页面功能检测失败（WebView " + versionName + "），请反馈此截图；原始快照未修改";
        } else if ((features & 0x3e) != 62) {
            // 除原生平台对象外的五项标准功能是否齐全。
            message = "系统 WebView 缺少必要功能（版本 " + versionName + "），请反馈此截图；原始快照未修改";
        } else {
            // Reached only for 62: all standard features present but bit 1, the native platform
            // object, absent. For example, 61 gives 61 & 62 = 60 and takes the branch above.
            message = "离线页面组件未加载（WebView " + versionName + "），请反馈此截图；原始快照未修改";
        }
        activity.showBlockedDialog(message);
    }
}
