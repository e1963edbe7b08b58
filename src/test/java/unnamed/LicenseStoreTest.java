/*
 * Robolectric tests for the license activation record. They cover recovery from a clock set wrong
 * using QSR1 codes, deactivation with a receipt, the binary encoding of ActivationState, and the
 * check on its digest stored in SQLite. The activation screen is driven by view tags through
 * press, and the stored state is read or changed with readAuthorization and an AuthorizationTask,
 * often a lambda that edits the state and sets its dirty flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quaretor.app.MainActivity;
import com.zenrevo.app.Behind;
import com.zenrevo.license.QslLicense;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class LicenseStoreTest {
    /**
     * Types the text into the input, clicks the button, and returns the status text that the click
     * leaves behind.
     */
    private static String press(MainActivity activity, String input, String text, String button) {
        ((EditText) Behind.view(activity, input)).setText(text);
        ((TextView) Behind.view(activity, button)).performClick();
        return ((TextView) Behind.view(activity, "license-status")).getText().toString();
    }

    /**
     * Clicks the positive button, then idles the main looper so the click's effects have run
     * before the next check.
     */
    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the task against the record held by the LicenseManager instance and returns whatever
     * the task returns.
     */
    private static Object store(AuthorizationTask task) throws Exception {
        return LicenseManager.getInstance(Behind.app()).storage.readAuthorization(task);
    }

    @Test
    public void timeRecoveryCardAnswersFromStore() throws Exception {
        Behind.device();
        // last_seen is set one day (86,400,000 ms) ahead of now, so the current clock appears to
        // have gone backwards and the screen shows the time-error status.
        Behind.app().getSharedPreferences("zenrevo_qsl1_v1", Context.MODE_PRIVATE).edit()
            .putLong("last_seen", System.currentTimeMillis() + 86_400_000L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("系统时间异常，请先校准手机时间。", ((TextView) Behind.view(activity, "license-status")).getText().toString());
        // With no licence recorded, the recovery code gets the not-activated status instead of a
        // code check.
        assertEquals("尚未激活，请输入本设备授权码", press(activity, "license-reset-input", "QSR1.a.b", "license-recover"));
        // With a licence in the record: a used code and a malformed one.
        String token = Behind.seedLicense();
        LicenseManager manager = LicenseManager.getInstance(activity);
        store(new ActivationTask(manager, token, 0));
        // Because of &&, dirty is set only when the code was not already in usedCodes.
        store(state -> state.usedCodes.add("QSR1.used.code") && (state.dirty = true));
        // The newline inside the input does not stop it from matching the used code.
        assertEquals("此校时恢复码已使用", press(activity, "license-reset-input", "QSR1.used.\ncode", "license-recover"));
        assertEquals("授权码格式、发行域或签名校验失败", press(activity, "license-reset-input", "QSR1.bad.code", "license-recover"));
        // A new store over the same file reads the record back.
        ActivationState state = (ActivationState) new AuthorizationStore(activity).readAuthorization(s -> s);
        assertEquals(token, state.licenseCode);
        assertTrue(state.usedCodes.contains("QSR1.used.code"));
    }

    @Test
    public void deactivationIssuesReceiptAndClearsRecord() throws Exception {
        MainActivity activity = Behind.startWorkspace();
        String token = Behind.seedLicense();
        ActivityHolder host = Behind.host(activity);
        // license.manage opens the license screen. Activating there records the code and brings
        // the WebView back.
        Behind.request(activity, "{\"action\":\"license.manage\"}");
        // Activating records the code in the store; the workspace comes back.
        ((EditText) Behind.view(activity, "license-input")).setText(token);
        ((TextView) Behind.view(activity, "license-activate")).performClick();
        assertNotNull(activity.webView);
        Behind.request(activity, "{\"action\":\"license.manage\"}");
        ((TextView) Behind.view(activity, "license-deactivate")).performClick();
        // Confirming the first dialog deactivates the licence and shows a receipt dialog.
        click(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog receipt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本机已退激活", shadowOf(receipt).getTitle().toString());
        String text = shadowOf(receipt).getMessage().toString();
        assertTrue(text.startsWith("HS-DEACT-1."));
        // The 11-char prefix "HS-DEACT-1." is followed by base64url JSON that carries the serial
        // and this device's code.
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(text.substring(11)), StandardCharsets.UTF_8));
        assertEquals(Behind.SERIAL, payload.getString("license_id"));
        assertEquals(QslLicense.deviceCode(activity), payload.getString("device_code"));
        click(receipt);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Confirming the receipt leaves its text on the clipboard.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ActivationState state = (ActivationState) store(s -> s);
        // The licence code is cleared to an empty string and the serial is added to the
        // deactivated set, which is what refuses the same code later.
        assertEquals("", state.licenseCode);
        assertTrue(state.deactivated.contains(Behind.SERIAL));
        // The licence stops: the activation screen says so, and so does license.info.
        String deactivated = "此授权已在本机退激活，请联系所有者换机签发";
        assertNull(activity.webView);
        assertEquals(deactivated, ((TextView) Behind.view(activity, "license-status")).getText().toString());
        // license.info reports the DEACTIVATED state.
        assertEquals("DEACTIVATED", new JSONObject(host.handleRequest("{\"action\":\"license.info\"}", false)).getString("state"));
        // The same code again is refused by the record.
        assertEquals(deactivated, press(activity, "license-input", token, "license-activate"));
        assertNull(activity.webView);
        assertEquals("", ((ActivationState) store(s -> s)).licenseCode);
        // Nothing left to deactivate.
        assertThrows(SecurityException.class, () -> store(new DeactivationReceiptIssuer(LicenseManager.getInstance(activity))));
        // A code with another serial is recorded and opens the workspace.
        ((EditText) Behind.view(activity, "license-input")).setText(Behind.seedLicense("fedcba9876543210fedcba9876543210"));
        ((TextView) Behind.view(activity, "license-activate")).performClick();
        assertNotNull(activity.webView);
    }

    @Test
    public void recordRoundTripsAndRefusesDamage() throws Exception {
        ActivationState state = new ActivationState();
        state.licenseCode = "QSL1.x.y";
        state.usedCodes.add("QSR1.a.b");
        state.deactivated.add(Behind.SERIAL);
        state.windowStart = 1_700_000_000_000L;
        state.lastCode = "QSR1.a.b";
        state.lastWallMs = 1_700_000_100_000L;
        state.deviceCode = "QS-0123";
        byte[] bytes = state.encode();
        // Decoding and re-encoding gives the same bytes. Input one byte short or one byte long
        // throws IOException, so decode checks the exact length.
        assertTrue(Arrays.equals(bytes, ActivationState.decode(bytes).encode()));
        assertThrows(IOException.class, () -> ActivationState.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertThrows(IOException.class, () -> ActivationState.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        // A tampered digest locks the record.
        Behind.device();
        // Marking the state dirty makes the store write the record, so the database file exists.
        store(s -> s.dirty = true);
        File file = new File(Behind.app().getNoBackupFilesDir(), "authorization-v1/metadata.sqlite");
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues values = new ContentValues();
            // The digest column of row 1 is overwritten directly, without going through the store.
            values.put("digest", new byte[32]);
            database.update("authorization", values, "id=1", null);
        }
        // The next read fails with the digest-mismatch message, and the file is kept rather than
        // emptied.
        IOException error = assertThrows(IOException.class, () -> store(s -> s));
        assertEquals("Authorization metadata digest mismatch", error.getMessage());
        assertFalse(file.length() == 0);
    }
}
