/*
 * Keeps one license state per application context. Checking, activating and reading the device
 * code are handed to QslLicense, and failures are mapped to LicenseStatus values. The activated,
 * baseWallMs, anchorElapsedMs and boundDeviceCode fields remember the last successful activation:
 * a wall-clock time paired with an elapsedRealtime reading on a bound device. grant uses them to
 * find clocks set backwards.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.time.format.DateTimeFormatter;
import java.util.WeakHashMap;

public final class LicenseManager {
    public String cachedText;
    public String cachedCode;
    public LicenseWindow cachedWindow;
    public boolean activated;
    public long baseWallMs;
    public long anchorElapsedMs;
    public String boundDeviceCode;
    public final ActivationState clock;
    public final AuthorizationStore storage;
    public final DeactivationReceiptIssuer contextHolder;
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX");
    /** Keyed by the application context where one exists; weak keys avoid retaining it. */
    public static final WeakHashMap INSTANCES = new WeakHashMap<>();

    /**
     * The lookup and creation happen under the INSTANCES lock, so concurrent callers with the same
     * context get the same manager.
     */
    public static LicenseManager getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) context = applicationContext;
        synchronized (INSTANCES) {
            LicenseManager existing = (LicenseManager) INSTANCES.get(context);
            if (existing != null) return existing;
            LicenseManager created = new LicenseManager(
                new AuthorizationStore(context), new ActivationState(), new DeactivationReceiptIssuer(context));
            INSTANCES.put(context, created);
            return created;
        }
    }

    /**
     * A deactivation is kept only in the authorization record: an ACTIVE answer becomes
     * DEACTIVATED while the record holds no code and lists a deactivated one. grant is not run,
     * so the record's lastWallMs stays; a record that can't be read leaves the answer as it is.
     */
    public final synchronized LicenseStatus check() {
        LicenseStatus status = verify(null);
        try {
            if (status.isActive() && (Boolean) storage.readAuthorization(
                    state -> state.licenseCode.isEmpty() && !state.deactivated.isEmpty())) {
                return new LicenseStatus("DEACTIVATED", status.windowStart, status.timestamp);
            }
        } catch (Exception ignored) {}
        return status;
    }

    /**
     * A null token means check and any other value means activate. Any Throwable, errors included,
     * gives "UNACTIVATED" with expiry 0 and the current time.
     */
    public final LicenseStatus verify(String token) {
        try {
            com.zenrevo.license.HsLicense.Result result = token == null
                ? com.zenrevo.license.QslLicense.check((Context) contextHolder.manager)
                : com.zenrevo.license.QslLicense.activate((Context) contextHolder.manager, token);
            return new LicenseStatus(result.status, result.expiresMs, result.nowMs);
        } catch (Throwable throwable) {
            return new LicenseStatus("UNACTIVATED", 0, System.currentTimeMillis());
        }
    }
    /**
     * Throws SecurityException carrying the status message whenever the check is not active.
     */
    public final void requireActive() {
        LicenseStatus status = check();
        if (status.isActive()) return;
        throw new SecurityException(status.message);
    }
    public final String getDeviceCode() { return com.zenrevo.license.QslLicense.deviceCode((Context) contextHolder.manager); }
    /**
     * An empty device code is reported as a LicenseException with code "DEVICE_ERROR".
     */
    public final String requireDeviceCode() throws LicenseException { String value = getDeviceCode(); if (value.isEmpty()) throw new LicenseException("DEVICE_ERROR"); return value; }
    public LicenseManager(AuthorizationStore storage, ActivationState clock, DeactivationReceiptIssuer contextHolder) { this.storage = storage; this.clock = clock; this.contextHolder = contextHolder; }

    /**
     * Commits the license window: rejects revoked codes and wall-clock rollback
     * against the stored high-water mark and the monotonic anchor. Never returns null.
     */
    public final LicenseResult grant(ActivationState state, LicenseWindow window, long wallNowMs,
                      boolean fromRestore) {
        // Monotonic anchor taken before any check.
        long anchorElapsedMs = SystemClock.elapsedRealtime();
        // A deactivated authorization commits nothing.
        if (state.deactivated.contains(window.licenseCode)) {
            return new LicenseResult(new LicenseStatus("DEACTIVATED", window.endTime, wallNowMs));
        }
        try {
            // A negative wall time or negative elapsedRealtime is treated as rollback before any
            // other comparison.
            if (wallNowMs < 0 || anchorElapsedMs < 0) {
                return new LicenseResult(new LicenseStatus("TIME_ROLLBACK", window.endTime, wallNowMs));
            }
            // There is a 600,000 ms (ten-minute) tolerance below the stored high-water mark.
            // Example: with lastWallMs 1,000,000,000, a wall time of 999,300,000 is rollback,
            // while 999,500,000 passes. A lastWallMs below zero skips this check.
            if (state.lastWallMs >= 0 && wallNowMs < state.lastWallMs - 600000) {
                return new LicenseResult(new LicenseStatus("TIME_ROLLBACK", window.endTime, wallNowMs));
            }
            long lowerWall = wallNowMs;
            // The monotonic check runs only for a live activation on the same device, not for a
            // restore.
            if (activated && !fromRestore && state.deviceCode.equals(boundDeviceCode)) {
                if (anchorElapsedMs < this.anchorElapsedMs) {
                    return new LicenseResult(new LicenseStatus("TIME_ROLLBACK", window.endTime, wallNowMs));
                }
                // The lower bound is the activation wall time plus the real time elapsed since its
                // anchor. Example: base 5,000,000 and anchor 1,000 with elapsed now 61,000 give
                // lowerWall 5,060,000. Any wall time below 4,460,000 is then rollback.
                lowerWall = Math.addExact(baseWallMs,
                    Math.subtractExact(anchorElapsedMs, this.anchorElapsedMs));
                if (wallNowMs < lowerWall - 600000) {
                    return new LicenseResult(new LicenseStatus("TIME_ROLLBACK", window.endTime, wallNowMs));
                }
            }
            // checkTime may throw a LicenseException, and its code becomes the returned status.
            window.checkTime(wallNowMs);
            // The high-water mark only ever moves forward.
            state.lastWallMs = Math.max(state.lastWallMs, wallNowMs);
            state.dirty = true;
            // The returned base is the larger of wall time and the derived lower bound, so the
            // next anchor never starts earlier than this one.
            return new LicenseResult(new LicenseStatus("ACTIVE", window.endTime, wallNowMs),
                Math.max(wallNowMs, lowerWall), anchorElapsedMs, state.deviceCode);
        } catch (LicenseException expected) {
            return new LicenseResult(new LicenseStatus(expected.code, window.endTime, wallNowMs));
        } catch (ArithmeticException impossible) {
            return new LicenseResult(new LicenseStatus("TIME_ROLLBACK", window.endTime, wallNowMs));
        }
    }
}
