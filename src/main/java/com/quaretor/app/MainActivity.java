/*
 * Hosts a license-gated WebView workspace and connects it to native code through a JavaScript
 * interface, share intents and a document picker for pricing files. The page is loaded from the
 * bundled assets host with network loads blocked. checkLicense drives the lifecycle: every
 * callback runs it, and it reschedules itself on mainHandler. It starts a web session while the
 * license is active and swaps in an offline activation view when it is not. Each session takes a
 * fresh sessionId, and callbacks carrying an older id are rejected by isSessionActive once
 * releaseWebSession has bumped it. Pricing results and shared items are parked in fields and
 * pushed to the page only once it is loaded and resumed.
 */
package com.quaretor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenrevo.repair.VisionBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityBoundCallable;
import unnamed.ActivityHolder;
import unnamed.ActivityReceiver;
import unnamed.AppServiceWorkerClient;
import unnamed.AppWebChromeClient;
import unnamed.AppWebViewClient;
import unnamed.AssetResourceHandler;
import unnamed.BackInvokeCompat;
import unnamed.BackPressCallback;
import unnamed.DeferredAction;
import unnamed.DialogClickListener;
import unnamed.DrawManager;
import unnamed.DrawResultConsumer;
import unnamed.ExitDialogListener;
import unnamed.ExternalDownloadListener;
import unnamed.InsetsPaddingListener;
import unnamed.LicenseManager;
import unnamed.LicenseStatus;
import unnamed.MainActivityAction;
import unnamed.NativeActionTask;
import unnamed.OfflineActivationView;
import unnamed.ShareDialogListener;
import unnamed.ShareFiles;
import unnamed.ShareInbox;
import unnamed.SnapshotStore;
import unnamed.StringFlagPair;
import unnamed.TaskRunnable;
import unnamed.WindowCompat;

public final class MainActivity extends Activity {
    /**
     * Request codes for the document picker; both are also written to the saved state and checked
     * again in onCreate before a pending operation is restored.
     */
    public static final int FILE_IMPORT = 6201;
    public static final int FILE_EXPORT = 6202;
    /**
     * Maximum byte length of a persisted pricing reply accepted when restoring after recreation; a
     * larger file is ignored and a toast is shown.
     */
    private static final int REPLY_LIMIT = 6_295_552;

    /**
     * Guards the sessionId bump in releaseWebSession against the check-then-enqueue steps in
     * callOnUiThread and recordShareFailure, so nothing is registered for a session after its
     * release has begun.
     */
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept separate from mainHandler so releaseWebSession can drop every session-bound post with
     * removeCallbacksAndMessages without also dropping the license check loop on mainHandler.
     */
    public final Handler taskHandler = new Handler(Looper.getMainLooper());
    /**
     * Futures posted by callOnUiThread; releaseWebSession cancels them so worker threads blocked
     * in get return at once.
     */
    public final ConcurrentHashMap.KeySetView<FutureTask<?>, Boolean> pendingFutures = ConcurrentHashMap.newKeySet();
    public LicenseManager licenseManager;
    public ThreadPoolExecutor workerExecutor;
    public volatile ThreadPoolExecutor secondaryExecutor;
    public DrawManager drawManager;
    public WebView webView;
    public FrameLayout startupOverlay;
    public AlertDialog dialog;
    public Bundle savedState;
    /**
     * Incremented by both startWebSession and releaseWebSession, so a value captured in one
     * session never matches again after that session is released.
     */
    public volatile long sessionId;
    /**
     * Session that pricingReply belongs to; deliverPricingReply sends the reply only while this
     * session is still the active one.
     */
    public long replySessionId;
    public volatile boolean destroyed;
    public volatile boolean bridgeActive;
    public boolean startupBlocked;
    public boolean navigating;
    public boolean pageLoaded;
    public boolean resumed;
    public boolean receiverRegistered;
    public String pendingPricingFileId;
    public String pendingExportFile;
    public long pendingSessionId;
    public int pendingRequestCode;
    public boolean pendingRecovered;
    public JSONObject pricingReply;
    public String pricingReplyFile;
    public String lastRenderedState;
    /**
     * Key of the last license status pushed to the page; releaseWebSession resets it to empty so a
     * new page receives the status again.
     */
    public String lastLicenseStatus = "";
    public boolean integrityFailed;
    /**
     * Stays -1 until checkLicense starts a session that had been deferred by needsReload, then
     * holds SystemClock.elapsedRealtime at that moment.
     */
    public long lastElapsedMillis = -1;
    public boolean needsReload;
    public boolean suspended;
    /**
     * Posted on mainHandler by checkLicense; the same instance is removed before each repost, so
     * at most one scheduled check is pending.
     */
    public final MainActivityAction licenseCheckTask = new MainActivityAction(this, 0);
    public final ActivityReceiver timeReceiver = new ActivityReceiver(this);
    public DeferredAction pendingTask;
    public SnapshotStore snapshotStore;
    public ShareInbox shareStore;
    public String shareReceiptId;
    public String acceptedSharedId;
    /**
     * Keys have the form "session:id", so a share is queued at most once per session and is queued
     * again under a new session prefix.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> inFlightShares = ConcurrentHashMap.newKeySet();
    /**
     * Share ids whose failure dialog has already been shown this session; releaseWebSession clears
     * them, so the dialog can return in the next session.
     */
    public final HashSet<String> failedShareIds = new HashSet<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> queuedStorageIds = ConcurrentHashMap.newKeySet();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure here sets integrityFailed, which makes checkLicense return early from then on,
        // so no web session is ever started.
        try {
            ShareFiles.prepare(this);
        } catch (Exception exception) {
            integrityFailed = true;
            showBlockedDialog("应用完整性校验未通过。原始订单和设置未修改，请使用官方安装包。");
            return;
        }
        // Minimum WebView major version comes from an app resource; versions are checked before
        // any license or session work.
        int minimumMajor = getResources().getInteger(com.zenrevo.app.R.integer.webview_minimum_major);
        PackageInfo webViewPackage = null;
        try {
            webViewPackage = WebView.getCurrentWebViewPackage();
        } catch (RuntimeException ignored) {}
        String version = webViewPackage == null ? null : webViewPackage.versionName;
        StringFlagPair bridge;
        if (version != null && !version.isEmpty()) {
            // major version = leading digits, followed by the end or a dot
            int digits = 0;
            while (digits < version.length() && version.charAt(digits) >= '0'
                    && version.charAt(digits) <= '9') {
                digits++;
            }
            // Example: "119.0.6045.163" has three leading digits followed by a dot, so major is
            // 119; "beta" has no digits and "119b" has a letter after the digits, and both leave
            // major at -1.
            int major = -1;
            if (digits != 0 && (digits >= version.length() || version.charAt(digits) == '.')) {
                try {
                    // A very long digit run such as "99999999999" overflows int and throws
                    // NumberFormatException, so major stays -1 and the version is treated as
                    // unrecognised.
                    major = Integer.parseInt(version.substring(0, digits));
                } catch (NumberFormatException ignored) {}
            }
            if (major < 0) {
                bridge = new StringFlagPair(false, "无法识别系统 WebView 版本（" + version
                    + "）。请更新系统 WebView 后重新打开；原始订单和授权数据未修改。");
            } else if (major < minimumMajor) {
                bridge = new StringFlagPair(false, "系统 WebView 版本 " + version
                    + " 过旧，此安装包至少需要 " + minimumMajor
                    + " 版。请更新后重新打开；原始订单和授权数据未修改。");
            } else {
                bridge = new StringFlagPair(true, null);
            }
        } else {
            bridge = new StringFlagPair(false,
                "无法确认系统 WebView 版本。请更新或启用系统 WebView 后重新打开；原始订单和授权数据未修改。");
        }
        if (!bridge.flag) {
            startupBlocked = true;
            showBlockedDialog(bridge.text);
            return;
        }
        // Obtained only after the integrity and WebView checks pass; checkLicense tests
        // integrityFailed and startupBlocked first, so it never reaches a null manager.
        licenseManager = LicenseManager.getInstance(this);

        // Held until startWebSession has read the share receipt from it, then cleared.
        savedState = savedInstanceState;
        if (savedState != null) {
            var fileId = savedState.getString("native-pricing-file-id");
            int requestCode = savedState.getInt("native-pricing-request-code");
            var exportFile = savedState.getString("native-pricing-export-file");
            // A pending picker operation is restored only if its id, request code and export file
            // agree: an import must carry no export file, and an export must carry a well-formed
            // export file name. Any other combination is dropped.
            if (fileId != null && fileId.matches("pricing-[0-9]{1,12}")
                    && ((requestCode == FILE_IMPORT && exportFile == null)
                    || (requestCode == FILE_EXPORT && isExportFileName(exportFile)))) {
                pendingPricingFileId = fileId;
                pendingRequestCode = requestCode;
                pendingExportFile = exportFile;
                pendingRecovered = true;
            }
            // A reply saved before recreation is re-read from disk and marked recovered;
            // onSaveInstanceState writes the unavailable flag instead when the reply could not be
            // persisted, and either failure shows a toast.
            var reply = savedState.getString("native-pricing-reply-file");
            if (isReplyFileName(reply)) {
                try {
                    if (!isReplyFileName(reply)) throw new IllegalArgumentException("赔率文件回执状态无效");
                    var file = new File(getNoBackupFilesDir(), reply);
                    if (file.length() > REPLY_LIMIT) throw new IllegalArgumentException("赔率文件回执超出限制");
                    pricingReply = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).put("recovered", true);
                    pricingReplyFile = reply;
                } catch (Exception ignored) {
                    showToast("赔率文件结果已中断，请重试");
                }
            } else if (savedState.getBoolean("native-pricing-reply-unavailable")) {
                showToast("赔率文件结果已中断，请重试");
            }
        }
        // Deletes export and reply temp files older than 24 hours (86,400,000 ms), sparing the two
        // just restored. A lastModified of 0 (unknown time) is never treated as stale.
        try {
            var children = getNoBackupFilesDir().listFiles();
            if (children != null) {
                long cutoff = System.currentTimeMillis() - 86_400_000L;
                for (var child : children) {
                    var name = child.getName();
                    if (child.isFile() && !name.equals(pendingExportFile)
                            && !name.equals(pricingReplyFile)
                            && (isExportFileName(name) || isReplyFileName(name))
                            && child.lastModified() > 0 && child.lastModified() < cutoff) {
                        child.delete();
                    }
                }
            }
        } catch (RuntimeException ignored) {}

        // Time and timezone changes trigger timeReceiver; receiverRegistered lets onDestroy skip
        // unregistering when onCreate returned early before this point.
        var time = new IntentFilter();
        time.addAction(Intent.ACTION_TIME_CHANGED);
        time.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timeReceiver, time, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timeReceiver, time);
        }
        receiverRegistered = true;
        // On API 33 and up back presses go through the dispatcher callback; older releases reach
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackInvokeCompat.register(getOnBackInvokedDispatcher(),
                new BackPressCallback(this));
        }
        // Starts the first session when licensed and begins the self-rescheduling check loop.
        checkLicense();
    }

    /**
     * checkLicense wraps this call and answers a SecurityException by showing the activation view.
     */
    public final void startWebSession() {
        licenseManager.requireActive();
        // Makes repeated calls from the check loop harmless: nothing happens while a session
        // exists, a blocking dialog is up, or the activity is destroyed.
        if (webView != null || dialog != null || destroyed) return;
        long session = ++sessionId;
        // A pending picker operation or reply carried over from recreation is rebound to the new
        // session, so onActivityResult and deliverPricingReply accept it.
        if (pendingPricingFileId != null) pendingSessionId = session;
        if (pricingReply != null) replySessionId = session;
        // Each executor runs one thread with a four-slot queue; a fifth waiting task is rejected
        // with RejectedExecutionException, which processSharedItems catches and reports.
        workerExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.AbortPolicy());
        secondaryExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.AbortPolicy());
        snapshotStore = new SnapshotStore(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            // A RuntimeException here blocks the page with its own message.
            snapshotStore.checkLegacyData();
        } catch (RuntimeException exception) {
            showBlockedDialog(exception.getMessage());
            return;
        }
        AssetResourceHandler assetResources;
        try {
            assetResources = new AssetResourceHandler(getAssets());
        } catch (Exception exception) {
            showBlockedDialog("离线资源清单缺失，未加载任何业务数据");
            return;
        }
        // The overlay sits above the WebView in the same FrameLayout and covers it while the page
        // starts; releaseWebSession only drops the reference.
        var root = new FrameLayout(this);
        webView = new WebView(this);
        webView.setTag("android-offline-workspace");
        root.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        var overlay = new FrameLayout(this);
        overlay.setTag("android-startup-overlay");
        overlay.setBackgroundColor(getColor(com.zenrevo.app.R.color.app_page));
        overlay.setContentDescription("正在打开会算");
        var icon = new FrameLayout(this);
        var marker = new GradientDrawable();
        marker.setColor(getColor(com.zenrevo.app.R.color.app_startup_icon_blue));
        marker.setCornerRadius(dpToPx(15.5f));
        icon.setBackground(marker);
        overlay.addView(icon, new FrameLayout.LayoutParams(dpToPx(76), dpToPx(76), Gravity.CENTER));
        var logo = new ImageView(this);
        logo.setTag("android-startup-icon");
        logo.setImageResource(com.zenrevo.app.R.drawable.ic_app);
        icon.addView(logo, new FrameLayout.LayoutParams(dpToPx(100), dpToPx(100), Gravity.CENTER));
        startupOverlay = overlay;
        root.addView(overlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        applyEdgeToEdge(root);

        // With file and content access off and network loads blocked, the page depends on the
        // clients built with assetResources for its resources; cookies and caching are also
        // disabled.
        WebView.setWebContentsDebuggingEnabled(false);
        var settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(true);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // The draw manager follows the resumed state here, and then through onResume and onPause.
        drawManager = new DrawManager(this, new DrawResultConsumer(this, session));
        drawManager.setActive(resumed);
        // Clients receive the session id so their callbacks can be rejected after this session is
        // released.
        webView.setWebViewClient(new AppWebViewClient(this, session, assetResources));
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setDownloadListener(new ExternalDownloadListener(this));
        // Service worker settings are process-wide; releaseWebSession clears the client when the
        // WebView goes away.
        var worker = ServiceWorkerController.getInstance();
        worker.getServiceWorkerWebSettings().setAllowFileAccess(false);
        worker.getServiceWorkerWebSettings().setAllowContentAccess(false);
        worker.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        worker.setServiceWorkerClient(new AppServiceWorkerClient(this, session, assetResources));
        // Set before the interface is exposed so isSessionActive accepts calls from the page as
        // soon as it loads.
        bridgeActive = true;
        webView.addJavascriptInterface(new ActivityHolder(this, session), "AndroidNativeHost");
        VisionBridge.install(this, webView);
        // Checked once more right before the page loads, so a license that lapsed during setup
        // stops the load.
        licenseManager.requireActive();
        webView.loadUrl("https://appassets.androidplatform.net/assets/number-statistics-android-sketch-live.html");

        shareStore = new ShareInbox(this, snapshotStore);
        // Reusing the saved receipt id means the intent replayed after recreation is stored under
        // the same receipt as before.
        if (savedState != null) shareReceiptId = savedState.getString("native-share-receipt");
        savedState = null;
        handleShareIntent(getIntent());
        processSharedItems();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent gets a fresh receipt id, generated lazily in handleShareIntent.
        shareReceiptId = null;
        checkLicense();
        // checkLicense may just have started a session, so the intent is handled only if one is
        // now active.
        if (isSessionActive(sessionId)) handleShareIntent(intent);
    }

    /**
     * Only send, send-multiple and process-text actions are stored; each is passed to the inbox
     * with the receipt id for this intent.
     */
    public final void handleShareIntent(Intent intent) {
        if (!isSessionActive(sessionId) || shareStore == null || intent == null) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())
                && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
                && !Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) return;
        try {
            if (shareReceiptId == null) {
                shareReceiptId = UUID.randomUUID().toString();
            }
            shareStore.receiveShare(shareReceiptId, intent);
            processSharedItems();
        } catch (Exception exception) {
            showToast(exception.getMessage() == null ? "分享未导入，请重试" : exception.getMessage());
        }
    }

    public final void processSharedItems() {
        if (shareStore == null || !isSessionActive(sessionId)) return;
        // Session and store are captured so queued tasks stay bound to this session even if the
        // fields change later.
        long session = sessionId;
        var store = shareStore;
        try {
            var items = store.getItems();
            for (int index = 0, size = items.size(); index < size; index++) {
                JSONObject item = items.get(index);
                // Text items are sent to the page by deliverSharedText; only non-text items go to
                // the worker.
                if (item.has("text")) continue;
                var id = item.getString("id");
                if (item.has("failure")) {
                    // A failed item shows its dialog once per session, because add returns false
                    // for an id already seen.
                    if (failedShareIds.add(id)) {
                        showShareFailureDialog(id, item.optString("failure"));
                    }
                    continue;
                }
                // Example: session 7 and item id "abc" give job id "7:abc".
                String jobId = session + ":" + id;
                if (!inFlightShares.add(jobId)) continue;
                try {
                    workerExecutor.execute(new NativeActionTask(this, session,
                        store, item, id, jobId, 0));
                } catch (RejectedExecutionException exception) {
                    // The key is released so the next call to this method can try the item again.
                    inFlightShares.remove(jobId);
                    showToast("正在读取分享，请稍后重试");
                }
            }
            deliverSharedText();
        } catch (Exception exception) {
            showToast("暂不能读取分享，请重试");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Runs the check on resume because a reload deferred by needsReload waits until the
        // activity is resumed.
        checkLicense();
        if (webView != null) webView.onResume();
        if (drawManager != null) drawManager.setActive(true);
        if (pageLoaded) evaluateScript("setVisible", "true");
        // Results that arrived while paused or before the page loaded are delivered here.
        deliverPricingReply();
        deliverSharedText();
    }

    @Override
    public final void onPause() {
        resumed = false;
        if (webView != null) {
            checkLicense();
        }
        // The page is told it is hidden before the draw manager and WebView are paused.
        if (pageLoaded) evaluateScript("setVisible", "false");
        if (drawManager != null) drawManager.setActive(false);
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (shareReceiptId != null) {
            outState.putString("native-share-receipt", shareReceiptId);
        }
        if (pendingPricingFileId != null) {
            outState.putString("native-pricing-file-id", pendingPricingFileId);
            outState.putInt("native-pricing-request-code", pendingRequestCode);
            if (pendingExportFile != null) {
                outState.putString("native-pricing-export-file", pendingExportFile);
            }
        }
        // Saves the reply file name when the reply was persisted; otherwise the flag lets onCreate
        // tell the user the result was lost.
        if (pricingReply != null) {
            if (pricingReplyFile != null) {
                outState.putString("native-pricing-reply-file", pricingReplyFile);
            } else {
                outState.putBoolean("native-pricing-reply-unavailable", true);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the picker closes, re-sends visibility to
        // a loaded page.
        if (hasFocus && pageLoaded) evaluateScript("setVisible", "true");
    }

    @Override
    public final void onDestroy() {
        // Set first so callbacks still running during teardown see the activity as destroyed.
        destroyed = true;
        bridgeActive = false;
        // Stops the license check loop and any actions posted by isSessionActive.
        mainHandler.removeCallbacksAndMessages(null);
        if (receiverRegistered) unregisterReceiver(timeReceiver);
        releaseWebSession(false);
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Without a loaded, bridged page the activity finishes; otherwise the page's own back
        // handler decides.
        if (!pageLoaded || !bridgeActive) {
            finish();
            return;
        }
        evaluateScript("back", "");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to VisionBridge before the pricing request codes are filtered.
        VisionBridge.result(this, requestCode, resultCode, data);
        if (requestCode != FILE_IMPORT && requestCode != FILE_EXPORT) return;
        // Pending state is copied and cleared before any early exit, so one result can never be
        // handled twice.
        var id = pendingPricingFileId;
        var exportFile = pendingExportFile;
        int operation = pendingRequestCode;
        boolean recovered = pendingRecovered;
        long session = pendingSessionId;
        pendingPricingFileId = null;
        pendingExportFile = null;
        pendingRequestCode = 0;
        pendingRecovered = false;
        // A result arriving with no pending operation or for a released session is discarded,
        // along with its export file.
        if (id == null || !isSessionActive(session)) {
            deleteExportFile(exportFile);
            showToast("赔率文件操作已中断，请重试");
            return;
        }
        var message = new JSONObject();
        try {
            message.put("id", id).put("kind",
                requestCode == FILE_IMPORT ? "import" : "export");
            if (recovered) message.put("recovered", true);
            // The result must match the operation recorded when the picker was launched.
            if (requestCode != operation) {
                throw new IllegalStateException("赔率文件操作已中断，请重试");
            }
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                message.put("ok", false).put("reason", "已取消选择文件");
            } else {
                var uri = data.getData();
                // Only content URIs from the system document provider are accepted.
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    throw new IllegalArgumentException("仅支持系统文档文件");
                }
                if (requestCode == FILE_IMPORT) {
                    var bytes = new ByteArrayOutputStream();
                    try (var input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IllegalArgumentException("无法读取赔率文件");
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked before each chunk is kept: 1,045,000 bytes buffered plus an
                            // 8,192-byte read gives 1,053,192, which exceeds 1,048,576 and aborts.
                            if (bytes.size() + read > 1_048_576) {
                                throw new IllegalArgumentException("赔率配置文件超过 1 MB");
                            }
                            bytes.write(buffer, 0, read);
                        }
                    }
                    // The strict decoder throws CharacterCodingException on invalid UTF-8; that is
                    // neither of the two exception types the catch passes through, so the page
                    // gets the generic failure reason.
                    var text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                        .toString();
                    message.put("ok", true).put("value", text);
                } else {
                    if (exportFile == null) throw new IllegalStateException("赔率导出已失效");
                    if (!isExportFileName(exportFile)) {
                        throw new IllegalArgumentException("赔率导出文件状态无效");
                    }
                    var source = new File(getNoBackupFilesDir(), exportFile);
                    // Size is checked on disk before reading and again on the bytes read, since
                    // the file could change in between.
                    if (source.length() > 1_048_576L) {
                        throw new IllegalArgumentException("赔率配置文件超过 1 MB");
                    }
                    byte[] bytes = Files.readAllBytes(source.toPath());
                    if (bytes.length > 1_048_576) {
                        throw new IllegalArgumentException("赔率配置文件超过 1 MB");
                    }
                    // Mode "wt" truncates the target so a shorter export leaves no old bytes
                    // behind.
                    try (var output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IllegalArgumentException("无法写入赔率文件");
                        output.write(bytes);
                    }
                    message.put("ok", true).put("value", true);
                }
            }
        } catch (Exception exception) {
            try {
                // Messages from IllegalArgumentException and IllegalStateException are written for
                // the user; any other failure maps to the generic read/write message.
                message.put("ok", false).put("reason",
                    exception instanceof IllegalArgumentException
                        || exception instanceof IllegalStateException
                        ? exception.getMessage() : "赔率文件读写失败，请重试");
            } catch (Exception ignored) {
                return;
            }
        } finally {
            // The export temp file is removed on every path, including the early return above.
            deleteExportFile(exportFile);
        }
        pricingReply = message;
        replySessionId = session;
        try {
            // Persisted so the reply survives recreation; when writing fails the field stays null
            // and onSaveInstanceState records the reply as unavailable.
            pricingReplyFile = writeReplyFile(message.toString());
        } catch (Exception exception) {
            pricingReplyFile = null;
        }
        deliverPricingReply();
    }

    public final void deliverSharedText() {
        // Sends one text share at a time; while acceptedSharedId is set nothing more is sent, and
        // releaseWebSession resets it.
        if (!pageLoaded || !resumed || shareStore == null || acceptedSharedId != null
                || !isSessionActive(sessionId)) return;
        try {
            var items = shareStore.getItems();
            for (int index = 0, size = items.size(); index < size; index++) {
                JSONObject item = items.get(index);
                if (!item.has("text")) continue;
                acceptedSharedId = item.getString("id");
                // Example: text "hi" with id "x" becomes the call acceptSharedText("hi","x");
                // JSONObject.quote escapes quotes and control characters.
                evaluateScript("acceptSharedText",
                    JSONObject.quote(item.getString("text")) + ","
                        + JSONObject.quote(acceptedSharedId));
                return;
            }
        } catch (Exception exception) {
            showToast("分享读取失败，请重试");
        }
    }

    public final void recordShareFailure(long session, ShareInbox store, String id, String message) {
        try {
            // Marking under the lock with the session check stops a failure from being recorded
            // into an inbox whose session is already being released.
            synchronized (lock) {
                requireSession(session);
                store.markFailed(id, message);
            }
        } catch (Exception ignored) {
            return;
        }
        // The follow-up runs on taskHandler only while the same session is current.
        postIfSession(session, new TaskRunnable(this, id, message));
    }

    public final void showShareFailureDialog(String id, String message) {
        if (destroyed || isFinishing() || !isSessionActive(sessionId)) return;
        long session = sessionId;
        // Only one dialog at a time; a share whose dialog is closed here stays failed and is offered
        // again in the next session.
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(this)
            .setTitle("本次分享未导入")
            .setMessage((message == null ? "分享读取失败" : message)
                + "\n原文件保留；忽略后不再导入本次分享。")
            .setPositiveButton("重试", new ShareDialogListener(this, session, id, 0))
            .setNegativeButton("忽略本次", new ShareDialogListener(this, session, id, 1))
            .setNeutralButton("稍后", new DialogClickListener())
            .show();
    }

    public final void deliverPricingReply() {
        if (!resumed || !pageLoaded || pricingReply == null || !isSessionActive(replySessionId)) return;
        var message = pricingReply;
        // Cleared before evaluating so a later resume cannot send the same reply twice.
        pricingReply = null;
        evaluateScript("receivePricingFile", message.toString());
        var replyFile = pricingReplyFile;
        if (isReplyFileName(replyFile)) {
            if (!isReplyFileName(replyFile)) {
                throw new IllegalArgumentException("赔率文件回执状态无效");
            }
            // Once delivered, the persisted copy is no longer needed for recreation and is
            // deleted.
            new File(getNoBackupFilesDir(), replyFile).delete();
        }
        pricingReplyFile = null;
    }

    public final String writeReplyFile(String json) throws IOException {
        // createTempFile produces names such as "pricing-reply-<digits>.tmp", which
        // isReplyFileName accepts.
        var file = File.createTempFile("pricing-reply-", ".tmp", getNoBackupFilesDir());
        try (var output = new FileOutputStream(file)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
            // Synced to disk before the name is returned, so a name saved in the instance state
            // refers to complete contents.
            output.getFD().sync();
            return file.getName();
        } catch (Exception exception) {
            // A partly written file is deleted before the exception is rethrown.
            file.delete();
            throw exception;
        }
    }

    public static boolean isReplyFileName(String value) {
        // Accepts 1 to 64 letters, digits, dots, underscores or hyphens between the fixed prefix
        // and suffix, so no path separator can appear when the name is joined to the no-backup
        // directory.
        return value != null && value.matches("pricing-reply-[A-Za-z0-9._-]{1,64}\\.tmp");
    }

    public static boolean isExportFileName(String value) {
        return value != null && value.matches("pricing-export-[A-Za-z0-9._-]{1,64}\\.tmp");
    }

    public final void deleteExportFile(String value) {
        // Null or malformed names, including ones restored from saved state, are ignored.
        if (!isExportFileName(value)) return;
        new File(getNoBackupFilesDir(), value).delete();
    }

    public final void applyEdgeToEdge(FrameLayout root) {
        root.setBackgroundColor(getColor(com.zenrevo.app.R.color.app_page));
        // API 30 and up uses edge-to-edge drawing with the insets listener padding the root; older
        // releases request light system bars and let the root fit system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.enableEdgeToEdge(getWindow());
            root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
            var controller = getWindow().getInsetsController();
            if (controller != null) {
                WindowCompat.configureInsetsController(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            root.setFitsSystemWindows(true);
        }
        // Requests an insets pass so the listener or fitsSystemWindows applies padding to the
        // newly set content.
        root.requestApplyInsets();
    }

    public final int dpToPx(float value) {
        // Example: at density 2.75, 76 dp becomes 209 px after rounding.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void evaluateScript(String functionName, String argument) {
        if (!isSessionActive(sessionId) || webView == null) return;
        // The argument must already be JavaScript source; for example ("setVisible", "true")
        // evaluates globalThis.AndroidNativePlatform?.setVisible(true), and the optional chaining
        // makes a missing platform object a no-op.
        webView.evaluateJavascript("globalThis.AndroidNativePlatform?." + functionName
            + "(" + argument + ")", null);
    }

    public final void showToast(String message) {
        if (destroyed) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final void checkLicense() {
        if (destroyed || integrityFailed || startupBlocked) return;
        // Removing the pending check before reposting keeps a single loop, however many callbacks
        // call this method.
        mainHandler.removeCallbacks(licenseCheckTask);
        var decision = licenseManager.check();
        if (!decision.isActive()) {
            showOfflineActivation(decision);
        } else if (!suspended && !navigating) {
            try {
                boolean reload = needsReload;
                // A reload waits for the activity to be resumed; once a WebView exists the flag is
                // cleared and, for a reload, the start time is recorded.
                if (!reload || resumed) {
                    startWebSession();
                    if (webView != null) {
                        if (reload) lastElapsedMillis = SystemClock.elapsedRealtime();
                        needsReload = false;
                    }
                }
            } catch (SecurityException exception) {
                showOfflineActivation(licenseManager.check());
            }
            if (webView != null && resumed) webView.setVisibility(View.VISIBLE);
            if (pageLoaded && resumed && webView != null) {
                // day index of the timestamp, shifted by eight hours
                String status = decision.windowStart + ":" + Math.floorDiv(decision.timestamp
                    + 28_800_000L, 86_400_000L);
                // The page receives the status only when the key changes, not on every tick of the
                // loop.
                if (!status.equals(lastLicenseStatus)) {
                    evaluateScript("licenseStatus",
                        decision.windowStart + "," + decision.timestamp);
                    lastLicenseStatus = status;
                }
            }
        }
        // Active: windowStart minus timestamp clamped to 1–1000 ms, so a 250 ms gap reschedules in
        // 250 ms and a negative gap in 1 ms. Inactive: always 1000 ms.
        long delay = decision.isActive()
            ? Math.max(1L, Math.min(1000L, decision.windowStart - decision.timestamp))
            : 1000L;
        mainHandler.postDelayed(licenseCheckTask, delay);
    }

    public final void showOfflineActivation(LicenseStatus status) {
        if (destroyed) return;
        // Rebuilding is skipped when no session was running and the state matches the last view
        // shown, so the once-per-second check does not recreate the view.
        boolean shouldRender =
            webView != null || !Objects.equals(lastRenderedState, status.state);
        releaseWebSession(false);
        if (!shouldRender) return;
        lastRenderedState = status.state;
        var root = new OfflineActivationView(this, licenseManager, status,
            new MainActivityAction(this, 1));
        setContentView(root);
        applyEdgeToEdge(root);
    }

    public final boolean isSessionActive(long value) {
        // Each session check also checks the license; a lapse turns the bridge off and posts a new
        // action of the same kind as licenseCheckTask to the main thread.
        if (destroyed || !bridgeActive || value != sessionId) return false;
        if (licenseManager.check().isActive()) return true;
        bridgeActive = false;
        mainHandler.post(new MainActivityAction(this, 0));
        return false;
    }

    public final void requireSession(long session) {
        if (!isSessionActive(session)) {
            // The message "license-locked" is the same for a stale session and a lapsed license.
            throw new SecurityException("license-locked");
        }
    }

    public static String getRequiredString(JSONObject json, String name) throws JSONException {
        // json.get throws JSONException for a missing key; a present non-string value such as 5
        // for "id" throws IllegalArgumentException "invalid-id".
        Object value = json.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException("invalid-".concat(name));
        return (String) value;
    }

    /**
     * Runs the operation directly on the main thread; from other threads it wraps the operation in
     * ActivityBoundCallable, posts it to taskHandler and waits up to two seconds.
     */
    public static Object callOnUiThread(MainActivity activity, long session,
                                        Callable operation) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.requireSession(session);
            return operation.call();
        }
        FutureTask<Object> task = new FutureTask<>(
            new ActivityBoundCallable(activity, session, operation));
        // Registering under the lock means a concurrent release either rejects the session here or
        // finds the future in pendingFutures and cancels it.
        synchronized (activity.lock) {
            activity.requireSession(session);
            activity.pendingFutures.add(task);
            activity.taskHandler.post(task);
        }
        try {
            return task.get(2L, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // On timeout, cancellation or failure the task is cancelled without interrupting, so a
            // queued task does not run later.
            task.cancel(false);
            throw exception;
        } finally {
            activity.pendingFutures.remove(task);
        }
    }

    public final void postIfSession(long session, Runnable task) {
        // Posts are dropped once the session has changed; the DeferredAction wrapper carries the
        // session along.
        if (destroyed || session != sessionId) return;
        taskHandler.post(new DeferredAction(this, session, task, 0));
    }

    public final void cancelPendingTask() {
        DeferredAction action = pendingTask;
        if (action == null) return;
        // Only the tracked pendingTask is removed here; other posts on taskHandler stay.
        taskHandler.removeCallbacks(action);
        pendingTask = null;
    }

    public final void showBlockedDialog(String message) {
        // Only the first blocking dialog is shown; it cannot be dismissed by back, and its single
        // button goes to ExitDialogListener.
        if (dialog != null || destroyed) return;
        cancelPendingTask();
        bridgeActive = false;
        dialog = new AlertDialog.Builder(this)
            .setTitle("暂不能打开页面")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("关闭", new ExitDialogListener(this))
            .show();
    }

    public final void releaseWebSession(boolean rendererGone) {
        lastLicenseStatus = "";
        cancelPendingTask();
        // The session is invalidated first, under the lock, so in-flight callbacks and waiting
        // futures fail their session checks before the resources below go away.
        synchronized (lock) {
            bridgeActive = false;
            pageLoaded = false;
            sessionId++;
        }
        startupOverlay = null;
        // During a configuration change the temp files are kept, because the saved instance state
        // refers to them by name.
        if (!isChangingConfigurations()) {
            deleteExportFile(pendingExportFile);
            var replyFile = pricingReplyFile;
            if (isReplyFileName(replyFile)) {
                if (!isReplyFileName(replyFile)) {
                    throw new IllegalArgumentException("赔率文件回执状态无效");
                }
                new File(getNoBackupFilesDir(), replyFile).delete();
            }
        }
        pendingPricingFileId = null;
        pendingExportFile = null;
        pricingReply = null;
        pricingReplyFile = null;
        pendingRequestCode = 0;
        pendingRecovered = false;
        taskHandler.removeCallbacksAndMessages(null);
        for (FutureTask<?> task : pendingFutures) task.cancel(false);
        pendingFutures.clear();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (workerExecutor != null) {
            // shutdownNow interrupts running share tasks and drops queued ones.
            workerExecutor.shutdownNow();
            workerExecutor = null;
        }
        if (secondaryExecutor != null) {
            secondaryExecutor.shutdownNow();
            secondaryExecutor = null;
        }
        queuedStorageIds.clear();
        if (drawManager != null) {
            drawManager.close();
            drawManager = null;
        }
        if (webView != null) ServiceWorkerController.getInstance().setServiceWorkerClient(null);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            // A gone renderer cannot run script or stop a load, so only a live page is locked and
            // stopped.
            if (!rendererGone) {
                webView.evaluateJavascript(
                    "globalThis.AndroidNativePlatform?.lock()", null);
            }
            webView.removeJavascriptInterface("AndroidNativeHost");
            if (!rendererGone) webView.stopLoading();
            // The WebView is detached from its parent before destroy.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        shareStore = null;
        acceptedSharedId = null;
        inFlightShares.clear();
        failedShareIds.clear();
        if (snapshotStore != null) {
            snapshotStore.close();
            snapshotStore = null;
        }
    }
}
