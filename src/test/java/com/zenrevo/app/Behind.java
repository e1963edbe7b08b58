package com.zenrevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.quaretor.app.MainActivity;
import com.zenrevo.license.QslCore;
import com.zenrevo.license.QslLicense;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import unnamed.ActivityHolder;

/**
 * Test-only: what a device has (an ANDROID_ID and a WebView package), and the way behind the
 * licence check, since no key exists to make a valid QSL1 token.
 */
public final class Behind {
    public static final String SERIAL = "0123456789abcdef0123456789abcdef";

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void device() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "129.0.6668.100";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** A token shaped like QSL1 (its signature is not real), stored and seeded as ACTIVE. */
    public static String seedLicense() throws Exception {
        return seedLicense(SERIAL);
    }

    public static String seedLicense(String serial) throws Exception {
        device();
        String device = QslLicense.deviceCode(app());
        long now = System.currentTimeMillis() / 1000;
        String payload = "QSL1|cn.qingji.stats|" + QslCore.KEY_ID + "|" + serial + "|" + device + "|"
                + (now - 86400) + "|" + (now + 365 * 86400L) + "|1y";
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = "QSL1." + base64.encodeToString(payload.getBytes(StandardCharsets.US_ASCII)) + "."
                + base64.encodeToString(new byte[64]);
        app().getSharedPreferences("zenrevo_qsl1_v1", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        Constructor<QslCore.Verdict> verdict = QslCore.Verdict.class.getDeclaredConstructor(String.class, long.class, long.class);
        verdict.setAccessible(true);
        cache(token, device, verdict.newInstance("ACTIVE", (now + 365 * 86400L) * 1000, (now - 86400) * 1000));
        return token;
    }

    /** The licence lapses: the seeded verdict is gone. */
    public static void clearLicense() throws Exception {
        cache(null, null, null);
    }

    private static void cache(String token, String device, Object facts) throws Exception {
        for (String[] entry : new String[][]{{"cachedToken", token}, {"cachedDevice", device}}) {
            Field field = QslCore.class.getDeclaredField(entry[0]);
            field.setAccessible(true);
            field.set(null, entry[1]);
        }
        Field field = QslCore.class.getDeclaredField("cachedFacts");
        field.setAccessible(true);
        field.set(null, facts);
    }

    public static MainActivity startWorkspace() throws Exception {
        seedLicense();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static ActivityHolder host(MainActivity activity) {
        return (ActivityHolder) shadowOf(activity.webView).getJavascriptInterface("AndroidNativeHost");
    }

    /** Runs the call on a worker thread, as WebView calls a bridge, idling the main looper meanwhile. */
    public static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    public static String request(MainActivity activity, String json) throws Exception {
        ActivityHolder host = host(activity);
        return onWorker(() -> host.request(json));
    }

    public static <T> T view(Activity activity, String tag) {
        return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static String lastScript(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
