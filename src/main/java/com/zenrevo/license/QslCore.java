/*
 * Checks signed license tokens of the form QSL1.payload.signature against an embedded EC public
 * key and a device code, and returns a Verdict whose status string names the outcome. verify
 * normalizes the token, checks its size and base64url form, verifies the ECDSA signature over the
 * raw payload bytes, then splits the payload into eight pipe-separated fields and checks each one.
 * A token that passes every check is cached in static fields keyed by token and device, so repeat
 * calls skip the signature work. atTime then applies the current time to either a fresh or a
 * cached verdict.
 */
package com.zenrevo.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class QslCore {

    public static final String KEY_ID = "369832f682dfe09a";

    /**
     * Largest expiry allowed, in epoch seconds; a token's expiry must equal it exactly when its
     * plan field is permanent.
     */
    public static final long PERMANENT = 253402300799L;

    public static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELiuAsg0PccKQjbxF4BBxB4+DDd1d+PC7NyAnRLKtCMFzhdD9KejPkuPB8oSdeNx+X"
            + "mG2GKrzDSfhWPsAx3Kvzw==";

    /**
     * Built on first use inside verify and reused on later calls.
     */
    private static PublicKey publicKey;

    /**
     * These three cache fields are set together and only on success, so a failing token never
     * replaces the last good one.
     */
    private static String cachedToken;

    private static String cachedDevice;

    private static Verdict cachedFacts;

    /**
     * Times are epoch milliseconds; failures built by bad carry zero for both.
     */
    public static final class Verdict {

        public final String status;

        public final long expiresMs;

        public final long issuedMs;

        Verdict(String status, long expiresMs, long issuedMs) {
            this.status = status;
            this.expiresMs = expiresMs;
            this.issuedMs = issuedMs;
        }

        public boolean active() {
            return "ACTIVE".equals(status);
        }
    }

    private static Verdict bad(String status) {
        return new Verdict(status, 0, 0);
    }

    // Strict unpadded base64url: rejects any input that does not re-encode to itself.
    private static byte[] decode(String value) {
        // The regex bars padding and standard-alphabet characters before decoding, and the
        // re-encode comparison rejects text with nonzero leftover bits, so each byte sequence has
        // exactly one accepted text form.
        if (!value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = Base64.getUrlDecoder().decode(value);
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
            throw new IllegalArgumentException();
        }
        return bytes;
    }

    public static String normalize(String input) {
        // Removes whitespace, zero-width and soft-hyphen characters anywhere in the input, so
        // pasted codes compare equal; null becomes an empty string, which verify reports as
        // UNACTIVATED.
        return input != null ? input.replaceAll("[\\s\\u200B-\\u200F\\u00AD\\uFEFF\\u2060]+", "") : "";
    }

    public static synchronized Verdict verify(String token, String currentDevice, long now) {
        try {
            if (currentDevice == null || !currentDevice.matches("QS-[0-9A-F]{32}")) {
                return bad("DEVICE_ERROR");
            }
            if (now <= 0) {
                return bad("TIME_ROLLBACK");
            }

            String code = normalize(token);
            if (code.isEmpty()) {
                return bad("UNACTIVATED");
            }
            if (code.length() > 4096) {
                return bad("MALFORMED_TOKEN");
            }
            // A cache hit needs the same normalized token and device; only the time check is
            // redone, so a cached token can still come back EXPIRED or NOT_STARTED.
            if (code.equals(cachedToken) && currentDevice.equals(cachedDevice) && cachedFacts != null) {
                return atTime(cachedFacts, now);
            }

            // The -1 limit keeps trailing empty parts, so "QSL1.a." gives three parts whose empty
            // last part fails in decode and ends as BAD_LICENSE via the catch.
            String[] parts = code.split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("QSL1")) {
                return bad("MALFORMED_TOKEN");
            }
            byte[] payload = decode(parts[1]);
            byte[] signature = decode(parts[2]);
            // A DER-encoded P-256 ECDSA signature is at most 72 bytes, so lengths outside 8 to 72
            // are refused before any crypto work.
            if (payload.length > 1024 || signature.length < 8 || signature.length > 72) {
                return bad("MALFORMED_TOKEN");
            }
            // Printable ASCII only, so the US-ASCII decode and pipe split below see no control or
            // multi-byte characters.
            for (byte b : payload) {
                if (b < 32 || b > 126) {
                    return bad("MALFORMED_TOKEN");
                }
            }

            if (publicKey == null) {
                publicKey = KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            }
            // Field checks below run only after the signature over the exact decoded payload bytes
            // has been verified.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                return bad("BAD_LICENSE");
            }

            // Payload fields: magic|product|key id|serial|device|issued sec|expires sec|plan
            String text = new String(payload, StandardCharsets.US_ASCII);
            String[] f = text.split("\\|", -1);
            if (f.length != 8 || !f[0].equals("QSL1")) {
                return bad("MALFORMED_TOKEN");
            }
            if (!f[1].equals("cn.qingji.stats")) {
                return bad("WRONG_PRODUCT");
            }
            if (!f[2].equals(KEY_ID)) {
                return bad("BAD_LICENSE");
            }
            if (!f[3].matches("[0-9a-f]{32}") || !f[4].matches("QS-[0-9A-F]{32}")) {
                return bad("MALFORMED_TOKEN");
            }
            if (!f[4].equals(currentDevice)) {
                return bad("WRONG_DEVICE");
            }
            // At most twelve digits with no leading zero keeps parseLong and the later multiply by
            // 1000 well inside a long.
            if (!f[5].matches("[1-9][0-9]{0,11}") || !f[6].matches("[1-9][0-9]{0,11}")) {
                return bad("INVALID_DATE");
            }

            long issuedSec = Long.parseLong(f[5]);
            long expiresSec = Long.parseLong(f[6]);
            // Issue time must be strictly before expiry, so equal values are refused.
            if (!(issuedSec < expiresSec && expiresSec <= PERMANENT)) {
                return bad("INVALID_DATE");
            }
            if (!f[7].matches("3d|7d|15d|30d|1m|6m|1y|permanent")) {
                return bad("MALFORMED_TOKEN");
            }
            if (f[7].equals("permanent") != (expiresSec == PERMANENT)) {
                return bad("INVALID_DATE");
            }

            // Only this ACTIVE verdict is cached; atTime derives the time-dependent status from it
            // on every call.
            Verdict verdict = new Verdict("ACTIVE", expiresSec * 1000, issuedSec * 1000);
            cachedToken = code;
            cachedDevice = currentDevice;
            cachedFacts = verdict;
            return atTime(verdict, now);
        } catch (Exception e) {
            // Any exception, including decode failures and key or signature setup errors, is
            // reported as BAD_LICENSE.
            return bad("BAD_LICENSE");
        }
    }

    private static Verdict atTime(Verdict valid, long now) {
        // Comparison is in whole seconds; e.g. issued at 1000 s with now 700500 ms gives nowSec
        // 700, and 1000 > 700 + 300 is false, so the token counts as started.
        long nowSec = now / 1000;
        // Tolerates up to five minutes of clock skew before the issue time.
        if (valid.issuedMs / 1000 > nowSec + 300) {
            return bad("NOT_STARTED");
        }
        // Expiry is exclusive, so at the expiry second itself the status is EXPIRED; that verdict
        // keeps its times, while NOT_STARTED drops them to zero.
        if (valid.expiresMs / 1000 <= nowSec) {
            return new Verdict("EXPIRED", valid.expiresMs, valid.issuedMs);
        }
        return new Verdict("ACTIVE", valid.expiresMs, valid.issuedMs);
    }
}
