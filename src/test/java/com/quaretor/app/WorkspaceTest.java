package com.quaretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.zenrevo.app.Behind;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ActivityHolder;
import unnamed.AppWebViewClient;
import unnamed.BackPressCallback;
import unnamed.FeatureProbeCallback;

@RunWith(RobolectricTestRunner.class)
public final class WorkspaceTest {
    private static final String URL =
        "https://appassets.androidplatform.net/assets/number-statistics-android-sketch-live.html";
    private static final String READY = "{\"action\":\"page.ready\"}";

    private static AppWebViewClient client(MainActivity activity) {
        return (AppWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    private static void probe(MainActivity activity, String value) {
        new FeatureProbeCallback(client(activity), activity.sessionId, activity.webView).onReceiveValue(value);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return WebView.RENDERER_PRIORITY_BOUND;
            }
        };
    }

    @Test
    public void loadProbeReadyAndTimeout() throws Exception {
        Behind.seedLicense();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View overlay = Behind.view(activity, "android-startup-overlay");
        assertSame(activity.startupOverlay, overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertSame(activity.webView, Behind.view(activity, "android-offline-workspace"));
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());

        // WebView's own callbacks: the page starts, finishes and gets probed.
        client(activity).onPageStarted(activity.webView, URL, null);
        assertTrue(activity.bridgeActive);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        client(activity).onPageFinished(activity.webView, URL);
        assertTrue(Behind.lastScript(activity).contains("structuredClone"));
        probe(activity, "63");
        assertNotNull(activity.pendingTask);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals("{\"ok\":true}", Behind.request(activity, READY));
        assertTrue(activity.pageLoaded);
        assertNull(activity.pendingTask);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(Behind.lastScript(activity).contains("setVisible(true)"));
        // The cancelled timeout never fires; the licence status is pushed to the ready page.
        idle(31);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.webView);
        assertTrue(Behind.lastScript(activity).contains("licenseStatus("));

        controller.pause();
        assertTrue(Behind.lastScript(activity).contains("setVisible(false)"));
        controller.resume();
        assertTrue(Behind.lastScript(activity).contains("setVisible(true)"));

        // A page that never reports ready is blocked after 30 s of looper time.
        MainActivity slow = Behind.startWorkspace();
        probe(slow, "63");
        assertNotNull(slow.pendingTask);
        idle(29);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1);
        assertTrue(dialogMessage().contains("加载超时"));
        assertNull(slow.pendingTask);
        assertFalse(slow.bridgeActive);
        assertNull(shadowOf(slow.webView).getJavascriptInterface("AndroidNativeHost"));
    }

    @Test
    public void failedProbesBlockThePage() throws Exception {
        String[][] cases = {{"61", "系统 WebView 缺少必要功能"}, {"-1", "页面功能检测失败"}, {"x", "页面功能检测失败"}};
        for (String[] probe : cases) {
            ShadowAlertDialog.reset();
            MainActivity activity = Behind.startWorkspace();
            ActivityHolder host = Behind.host(activity);
            assertNotNull(host);
            probe(activity, probe[0]);
            assertTrue(probe[0], dialogMessage().startsWith(probe[1]));
            assertFalse(activity.bridgeActive);
            assertNull(activity.pendingTask);
            assertNull(Behind.host(activity));
            // The page cannot report ready any more.
            assertTrue(Behind.onWorker(() -> host.request(READY)).contains("\"ok\":false"));
            assertFalse(activity.pageLoaded);
        }
    }

    @Test
    public void lapsedLicenceRelocksAtNextCheckOrTimeChange() throws Exception {
        MainActivity activity = Behind.startWorkspace();
        Behind.request(activity, READY);
        Behind.clearLicense();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.webView);
        idle(1);
        assertNull(activity.webView);
        assertNotNull(Behind.view(activity, "offline-activation"));
        assertNull(Behind.view(activity, "android-offline-workspace"));

        // The licence comes back: the next poll reopens the workspace.
        Behind.seedLicense();
        idle(1);
        assertNotNull(activity.webView);
        assertNull(Behind.view(activity, "offline-activation"));
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());

        // A time change re-checks at once, without waiting for the poll.
        Behind.clearLicense();
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.webView);
        assertNotNull(Behind.view(activity, "offline-activation"));
    }

    @Test
    public void rendererLossReloadsOnceThenBlocks() throws Exception {
        MainActivity activity = Behind.startWorkspace();
        WebView first = activity.webView;
        long session = activity.sessionId;
        AppWebViewClient firstClient = client(activity);
        assertTrue(firstClient.onRenderProcessGone(first, crash()));
        WebView second = activity.webView;
        assertNotNull(second);
        assertNotSame(first, second);
        assertTrue(activity.sessionId > session);
        assertFalse(activity.needsReload);
        assertTrue(activity.lastElapsedMillis >= 0);
        assertEquals(URL, shadowOf(second).getLastLoadedUrl());
        assertNotNull(Behind.view(activity, "android-startup-overlay"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The old WebView's client is stale now and changes nothing.
        assertTrue(firstClient.onRenderProcessGone(first, crash()));
        assertSame(second, activity.webView);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        idle(10);
        assertTrue(client(activity).onRenderProcessGone(second, crash()));
        assertNull(activity.webView);
        assertTrue(activity.navigating);
        assertTrue(dialogMessage().startsWith("页面进程已停止"));
        // Further checks do not restart the page.
        idle(2);
        assertNull(activity.webView);
    }

    @Test
    public void backClosesBeforeReadyAndGoesToPageAfter() throws Exception {
        MainActivity early = Behind.startWorkspace();
        early.onBackPressed();
        assertTrue(early.isFinishing());

        MainActivity gesture = Behind.startWorkspace();
        new BackPressCallback(gesture).onBackInvoked();
        assertTrue(gesture.isFinishing());

        MainActivity ready = Behind.startWorkspace();
        Behind.request(ready, READY);
        ready.onBackPressed();
        assertFalse(ready.isFinishing());
        assertTrue(Behind.lastScript(ready).contains("back("));
        ready.webView.evaluateJavascript("0", null);
        new BackPressCallback(ready).onBackInvoked();
        assertFalse(ready.isFinishing());
        assertTrue(Behind.lastScript(ready).contains("back("));
    }
}
