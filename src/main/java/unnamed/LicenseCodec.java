/*
 * Static helpers for licence checks: a SHA-256 digest, loading the EC public key, turning a
 * licence token into a LicenseWindow, and checking a reset code. decode relies on QslCore.verify
 * for the verdict and only reparses the token to pull out the serial. generateResetCode verifies
 * the ECDSA signature itself with PublicKeyHolder's key, then checks that the code's serial and
 * device match the window and device passed in.
 */
package unnamed;

import com.zenrevo.license.QslCore;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.TreeSet;

// 授权记录摘要、授权码窗口与校时恢复码的校验
public abstract class LicenseCodec {
    public static byte[] digest(byte[] value) {
        try {
            // Every Java platform must provide SHA-256, so a failure here is rethrown unchecked.
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static PublicKey loadPublicKey() throws Exception {
        // PUBLIC_KEY is standard Base64 of an X.509-encoded EC key.
        return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(QslCore.PUBLIC_KEY)));
    }

    /**
     * ACTIVE and EXPIRED tokens give their window; grant checks the time later. Any other verdict
     * is thrown as its status.
     */
    public static LicenseWindow decode(String license, String deviceCode) throws LicenseException {
        QslCore.Verdict verdict = QslCore.verify(license, deviceCode, System.currentTimeMillis());
        if (!verdict.active() && !"EXPIRED".equals(verdict.status)) throw new LicenseException(verdict.status);
        // The serial is the fourth field of the token's payload.
        String payload = new String(Base64.getUrlDecoder().decode(QslCore.normalize(license).split("\\.", -1)[1]),
                StandardCharsets.US_ASCII);
        // The token's second dot-separated part is URL-safe Base64 of '|'-separated fields; the -1
        // limit keeps empty fields in place.
        return new LicenseWindow(payload.split("\\|", -1)[3], verdict.issuedMs, verdict.expiresMs);
    }

    /**
     * A reset code is QSR1.<payload>.<signature>, payload QSR1|serial|device|window start seconds,
     * signed with the licence key. The time window itself is ActivationTask's check.
     */
    public static ResetCodeResult generateResetCode(String input, LicenseWindow window, String deviceCode, long now,
                                                    TreeSet<String> usedCodes) throws LicenseException {
        String code = QslCore.normalize(input);
        // The used check runs on the normalized code, before any signature work.
        if (usedCodes.contains(code)) throw new LicenseException("RESET_USED");
        String[] fields;
        try {
            String[] parts = code.split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("QSR1")) throw new IllegalArgumentException();
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(PublicKeyHolder.publicKey);
            verifier.update(payload);
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) throw new IllegalArgumentException();
            fields = new String(payload, StandardCharsets.US_ASCII).split("\\|", -1);
            // The window start must be 1 to 12 digits with no leading zero, so multiplying it by
            // 1000 stays well within a long.
            if (fields.length != 4 || !fields[0].equals("QSR1") || !fields[3].matches("[1-9][0-9]{0,11}")) {
                throw new IllegalArgumentException();
            }
        } catch (Exception malformed) {
            // Decoding, signature and format failures all collapse into BAD_LICENSE.
            throw new LicenseException("BAD_LICENSE");
        }
        if (!fields[1].equals(window.licenseCode)) throw new LicenseException("WRONG_LICENSE");
        if (!fields[2].equals(deviceCode)) throw new LicenseException("WRONG_DEVICE");
        // Seconds become milliseconds: a field of 1500 gives 1500000.
        return new ResetCodeResult(Long.parseLong(fields[3]) * 1000, code);
    }
}
