/*
 * Wraps the token checks for an Android app: it derives a per-install device code, keeps the
 * accepted token and a last-seen time in private shared preferences, and turns verdicts into
 * HsLicense.Result values. check and activate both go through apply, which refuses a clock more
 * than five minutes behind last_seen, asks QslState.update for the token to keep and its verdict,
 * and writes preferences only when that verdict is active. The remaining methods read a code from
 * the clipboard, add status text to a panel, and report a renewal attempt as a JSON string.
 */
package com.zenrevo.license;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class QslLicense {

    private static final String PREFS = "zenrevo_qsl1_v1";

    /**
     * The last argument is whole days left, floored and clamped to 0..Integer.MAX_VALUE; e.g. an
     * expiry 2.5 days ahead gives 2, and a zero or past expiry gives 0.
     */
    private static HsLicense.Result result(String status, long expiresMs, long now, String device) {
        return new HsLicense.Result(
                status,
                expiresMs,
                now,
                device,
                (int) Math.min(Integer.MAX_VALUE, Math.max(0, (expiresMs - now) / 86400000L)));
    }

    public static String deviceCode(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A missing id, one that is not 16 hex digits, or one fixed value gives an empty
            // device code, which verify rejects as DEVICE_ERROR.
            if (androidId == null || !androidId.matches("[a-fA-F0-9]{16}")
                    || androidId.equals("9774d56d682e549c")) {
                return "";
            }
            // Mixing the package name into the hash gives each app its own code for the same id.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("Zenrevo|Android|" + context.getPackageName() + "|" + androidId)
                            .getBytes(StandardCharsets.UTF_8));
            // "QS-" followed by the first 16 digest bytes as uppercase hex.
            final char[] hex = "0123456789ABCDEF".toCharArray();
            // 3 prefix characters plus 32 hex digits, matching the QS-[0-9A-F]{32} form verify
            // requires.
            char[] out = new char[35];
            out[0] = 'Q';
            out[1] = 'S';
            out[2] = '-';
            for (int i = 0; i < 16; i++) {
                // Masking turns the signed byte into 0..255 so the high-nibble index never goes
                // negative.
                int value = digest[i] & 0xff;
                out[3 + i * 2] = hex[value >>> 4];
                out[4 + i * 2] = hex[value & 15];
            }
            return new String(out);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null code makes apply only re-verify the stored token.
     */
    public static synchronized HsLicense.Result check(Context context) {
        return apply(context, null);
    }

    public static synchronized HsLicense.Result activate(Context context, String code) {
        return apply(context, code);
    }

    private static HsLicense.Result apply(Context context, String code) {
        long now = System.currentTimeMillis();
        // Computed before the try so every result, errors included, carries the device code.
        String device = deviceCode(context);
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long lastSeen = preferences.getLong("last_seen", 0);
            // Clock set back more than five minutes before the last recorded time.
            if (now < lastSeen - 300000L) {
                return result("TIME_ROLLBACK", 0, now, device);
            }

            // With no stored token the empty default verifies as UNACTIVATED.
            QslState next = QslState.update(preferences.getString("token", ""), code, device, now);
            String token = next.token;
            QslCore.Verdict verdict = next.verdict;
            // Returning here skips every preference write, so a failed or shorter activation
            // leaves the stored token and last_seen unchanged.
            if (!verdict.active()) {
                return result(verdict.status, verdict.expiresMs, now, device);
            }

            // On activation the token and a last_seen that never moves backward are written
            // together; on a plain check last_seen is rewritten only after more than a minute,
            // limiting writes; commit is used so either failed write gives AUTH_ERROR instead of
            // ACTIVE.
            if (code != null) {
                if (!preferences.edit()
                        .putString("token", token)
                        .putLong("last_seen", Math.max(lastSeen, now))
                        .commit()) {
                    return result("AUTH_ERROR", 0, now, device);
                }
            } else if (now - lastSeen > 60000
                    && !preferences.edit().putLong("last_seen", now).commit()) {
                return result("AUTH_ERROR", 0, now, device);
            }
            return result("ACTIVE", verdict.expiresMs, now, device);
        } catch (Exception e) {
            return result("AUTH_ERROR", 0, now, device);
        }
    }

    // A granted time-reset code brings last_seen back to the current time.
    public static synchronized void resetLastSeen(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("last_seen", System.currentTimeMillis()).commit();
    }

    /**
     * Returns the first token-shaped substring found in any clip item after normalize, or null if
     * none matches or anything throws; the match is not verified here.
     */
    public static String clipboardCard(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                return null;
            }
            ClipData clip = clipboard.getPrimaryClip();
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).coerceToText(context);
                if (text == null) {
                    continue;
                }
                Matcher matcher = Pattern.compile("QSL1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                        .matcher(QslCore.normalize(text.toString()));
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void showStatus(LinearLayout panel, Context context) {
        HsLicense.Result result = check(context);
        TextView text = new TextView(context);
        text.setTextSize(14);
        text.setTextIsSelectable(true);
        // Failures built by bad have zero expiry and show the first-use text, while an expired
        // token still carries its expiry and shows its date.
        if (result.expiresMs > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            text.setText("当前到期时间："
                    + (result.expiresMs == QslCore.PERMANENT * 1000 ? "永久"
                    : format.format(new Date(result.expiresMs)))
                    + "\n输入新的有效激活码可续期。重复输入原码不会重新计时。");
        } else {
            text.setText("首次使用请复制设备码申请激活码。授权按发码机签发的到期时间计算。");
        }
        text.setPadding(0, 20, 0, 16);
        panel.addView(text);
    }

    public static String renewJson(Context context, String code) {
        try {
            // A renewal is attempted only while the stored license is active, so nothing is
            // written otherwise.
            if (!"ACTIVE".equals(check(context).status)) {
                return new JSONObject()
                        .put("ok", false)
                        .put("reason", "授权已失效，请返回激活页面输入新码")
                        .toString();
            }
            // A RENEWAL_SHORTER result carries the kept license's expiry, so expiresAtMillis
            // reports that date rather than the rejected code's.
            HsLicense.Result result = activate(context, code);
            String reason = "ACTIVE".equals(result.status) ? "授权已更新"
                    : "RENEWAL_SHORTER".equals(result.status) ? "新码到期时间早于当前授权，已保留原授权"
                    : "WRONG_DEVICE".equals(result.status) ? "激活码与本设备不匹配"
                    : "EXPIRED".equals(result.status) ? "激活码已到期"
                    : "TIME_ROLLBACK".equals(result.status) ? "请校准系统时间"
                    : "激活码验证失败，原授权已保留";
            return new JSONObject()
                    .put("ok", "ACTIVE".equals(result.status))
                    .put("reason", reason)
                    .put("expiresAtMillis", result.expiresMs)
                    .toString();
        } catch (Exception e) {
            // Fixed JSON text is used here because building it with JSONObject may be what threw.
            return "{\"ok\":false,\"reason\":\"授权更新失败，原数据已保留\"}";
        }
    }

    public static void appendContact(LinearLayout panel, Context context) {
        TextView text = new TextView(context);
        text.setTextSize(14);
        text.setTextIsSelectable(true);
        text.setPadding(0, 24, 0, 24);
        text.setText("招代理\n作者联系\n微信：wx_example\nQQ：10000\n联系不上加纸飞机：@example_user");
        panel.addView(text);
    }
}
