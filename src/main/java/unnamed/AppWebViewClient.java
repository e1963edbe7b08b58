/*
 * Drives the main WebView for one activity session. It keeps navigation on the main page URL,
 * gates every resource load on the session still being active, and on each page start decides from
 * license status and URL whether the native bridge stays attached. After the main page finishes it
 * runs a feature probe whose result goes to FeatureProbeCallback. SSL errors cancel the load, and
 * a renderer death tears down the session and either retries once or blocks, after saving a small
 * diagnostic record in private preferences.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaretor.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;
    public final long generation;
    public final AssetResourceHandler resourceFilter;

    public AppWebViewClient(MainActivity activity, long generation, AssetResourceHandler resourceFilter) {
        this.activity = activity;
        this.generation = generation;
        this.resourceFilter = resourceFilter;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation: subframe navigations are always cancelled, and
        // main-frame ones pass only for the main page URL.
        return !request.isForMainFrame()
                || !AssetResourceHandler.isMainPageUrl(request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older overload without frame information; same URL rule.
        return !AssetResourceHandler.isMainPageUrl(url);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A client from an earlier session receives an empty 403 instead of content.
        if (!activity.isSessionActive(generation)) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Locked",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        return resourceFilter.buildResponse(request.getUrl(), request.getMethod(), request.isForMainFrame());
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // 只处理当前会话的主 WebView。
        if (generation != activity.sessionId
                || view != activity.webView
                || activity.destroyed) {
            return;
        }
        // Drops any task still pending from the previous load, such as a probe timeout.
        activity.cancelPendingTask();
        // 只有已激活授权且目标就是页面实体入口时才注入桥接。
        activity.bridgeActive = activity.licenseManager.check().isActive()
                && AssetResourceHandler.isMainPageUrl(url);
        activity.pageLoaded = false;
        if (activity.startupOverlay != null) {
            activity.startupOverlay.setVisibility(View.VISIBLE);
        }
        if (!activity.bridgeActive) {
            // Without an active license, or on any other URL, the bridge object is removed and the
            // load is stopped.
            view.removeJavascriptInterface("AndroidNativeHost");
            view.stopLoading();
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (!activity.isSessionActive(generation) || !AssetResourceHandler.isMainPageUrl(url)) {
            return;
        }
        // The probe returns a bitmask: 1 native platform object, 2 structuredClone, 4 Array.at, 8
        // replaceAll, 16 crypto.randomUUID, 32 Worker, or -1 if evaluation throws; the callback
        // also receives the generation to reject stale results.
        view.evaluateJavascript("(function(){try{var c=0;if(typeof AndroidNativePlatform==='object')c|=1;if(typeof structuredClone==='function')c|=2;if(typeof Array.prototype.at==='function')c|=4;if(typeof String.prototype.replaceAll==='function')c|=8;if(typeof crypto==='object'&&typeof crypto.randomUUID==='function')c|=16;if(typeof Worker==='function')c|=32;return c;}catch(e){return -1;}})()",
                new FeatureProbeCallback(this, generation, view));
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling fails the load instead of proceeding over an invalid certificate.
        handler.cancel();
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        boolean expectedCrash = detail.didCrash();
        int rendererPriority = detail.rendererPriorityAtExit();
        // Renderer loss for another view or an earlier session is only acknowledged; returning
        // true keeps the app process alive.
        if (view != activity.webView
                || generation != activity.sessionId
                || activity.destroyed) {
            return true;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // 一分钟内再次崩溃时不再重试，避免循环重启。
        boolean shouldRetry = activity.lastElapsedMillis < 0
                || nowMs - activity.lastElapsedMillis >= 60000L;
        // 只记录固定的枚举诊断，不包含路径、令牌或业务数据。
        try {
            SharedPreferences diagnostics = activity.getSharedPreferences("zenrevo-renderer-exit-v1", MainActivity.MODE_PRIVATE);
            String priority = rendererPriority == WebView.RENDERER_PRIORITY_WAIVED ? "waived"
                    : rendererPriority == WebView.RENDERER_PRIORITY_BOUND ? "bound"
                    : rendererPriority == WebView.RENDERER_PRIORITY_IMPORTANT ? "important"
                    : "unknown";
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (manager != null) manager.getMemoryInfo(memoryInfo);
            diagnostics.edit()
                    .putString("kind", expectedCrash ? "crash" : "system-kill")
                    .putString("priority", priority)
                    .putString("decision", shouldRetry ? "retry-once" : "stop-loop")
                    .putBoolean("lowMemory", manager != null && memoryInfo.lowMemory)
                    .putInt("count", Math.min(99,
                            Math.max(0, diagnostics.getInt("count", 0)) + 1))
                    .apply();
        } catch (RuntimeException ignored) {
            // 诊断写入失败不影响恢复。
        }
        // The session is released first; navigating is set only when stopping, and needsReload
        // only when retrying.
        activity.releaseWebSession(true);
        activity.navigating = !shouldRetry;
        activity.needsReload = shouldRetry;
        if (!shouldRetry) {
            activity.showBlockedDialog("页面进程已停止，已保存的原始快照未修改；请重新打开应用");
        } else {
            if (activity.suspended) activity.showOfflineActivation(activity.licenseManager.check());
            activity.checkLicense();
        }
        return true;
    }
}
