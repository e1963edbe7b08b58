package com.zenrevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quaretor.app.MainActivity;
import com.zenrevo.license.QslLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public final class StartTest {
    private static String status(MainActivity activity) {
        return ((TextView) Behind.view(activity, "license-status")).getText().toString();
    }

    @Test
    public void startShowsActivationScreenAndCopiesDeviceCode() {
        Behind.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.webView);
        assertEquals("当前未激活，请输入授权码。", status(activity));
        String device = QslLicense.deviceCode(activity);
        assertEquals(device, ((TextView) Behind.view(activity, "license-device-code")).getText().toString());
        ((TextView) Behind.view(activity, "license-copy-device")).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // 从剪贴板填入 takes only a complete code; an empty field gets its own status.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "卡密：QSL1.abc.def 谢谢"));
        ((TextView) Behind.view(activity, "license-paste")).performClick();
        assertEquals("QSL1.abc.def", ((EditText) Behind.view(activity, "license-input")).getText().toString());
        ((EditText) Behind.view(activity, "license-input")).setText("");
        ((TextView) Behind.view(activity, "license-activate")).performClick();
        assertEquals("尚未激活，请输入本设备授权码", status(activity));
    }

    @Test
    public void activationRefusesCodeWithoutValidSignature() throws Exception {
        // A well-formed token, but nothing seeded: its signature does not verify.
        String token = Behind.seedLicense();
        Behind.clearLicense();
        Behind.app().getSharedPreferences("zenrevo_qsl1_v1", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String code : new String[]{token, "not a code"}) {
            ((EditText) Behind.view(activity, "license-input")).setText(code);
            ((TextView) Behind.view(activity, "license-activate")).performClick();
            assertEquals("授权码格式、发行域或签名校验失败", status(activity));
        }
        assertNull(activity.webView);
    }

    @Test
    public void webViewVersionGate() {
        Behind.device();
        String[][] cases = {{null, "无法确认系统 WebView 版本"}, {"abc", "无法识别系统 WebView 版本（abc）"},
            {"12a", "无法识别系统 WebView 版本（12a）"}, {"97.0.4692", "系统 WebView 版本 97.0.4692 过旧，此安装包至少需要 98 版"},
            {"129.0.6668", null}};
        for (String[] gate : cases) {
            PackageInfo info = new PackageInfo();
            info.versionName = gate[0];
            ShadowWebView.setCurrentWebViewPackage(gate[0] == null ? null : info);
            ShadowAlertDialog.reset();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(gate[1] != null, activity.startupBlocked);
            if (gate[1] != null) {
                assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(gate[1]));
            }
        }
    }
}
