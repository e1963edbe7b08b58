/*
 * Runs one license operation against a LicenseManager and a caller-owned ActivationState, chosen
 * by mode: mode 0 activates or rechecks a license code, and any other mode applies a time-reset
 * code. Both paths decode the license against the device code through LicenseCodec and hand the
 * resulting window to store.grant. They change the caller's state, and set dirty, only when the
 * returned status is ACTIVE. A LicenseException from any step becomes a LicenseResult carrying the
 * exception's code, a zero second field and the time taken at entry.
 */
package unnamed;

import java.io.IOException;
import java.util.TreeSet;

public final class ActivationTask implements AuthorizationTask {

    /**
     * 0 selects the activation path; every other value selects the reset path.
     */
    public final int mode;
    public final LicenseManager store;
    /**
     * In mode 0 this is a newly entered license code, or null to recheck the stored one; in other
     * modes it is the input passed to generateResetCode.
     */
    public final String code;

    public ActivationTask(LicenseManager store, String code, int mode) {
        this.mode = mode;
        this.store = store;
        this.code = code;
    }

    @Override
    public final Object execute(ActivationState clock) throws IOException {
        switch (mode) {
            case 0: {
                LicenseManager store = this.store;
                long now = System.currentTimeMillis();
                try {
                    String code = store.requireDeviceCode();
                    String inputLicense = this.code;
                    // A null input falls back to the license code already stored in the state.
                    String license = inputLicense != null ? inputLicense : clock.licenseCode;
                    // Proceeds when a code was supplied, even an empty one, or when a stored code
                    // exists; otherwise nothing can be checked and the not-activated branch below
                    // runs.
                    if (inputLicense != null || !license.isEmpty()) {
                        LicenseWindow window;
                        // 授权码与设备码未变时复用上次的解码结果。
                        if (store.cachedWindow == null
                                || !license.equals(store.cachedText)
                                || !code.equals(store.cachedCode)) {
                            // The cache is cleared before decoding, so if decode throws, no
                            // earlier window stays paired with the new text or device code.
                            store.cachedText = null;
                            store.cachedCode = null;
                            store.cachedWindow = null;
                            window = LicenseCodec.decode(license, code);
                            store.cachedText = license;
                            store.cachedCode = code;
                            store.cachedWindow = window;
                        } else {
                            window = store.cachedWindow;
                        }
                        LicenseResult result = store.grant(clock, window, System.currentTimeMillis(), false);
                        // Only a newly supplied code is persisted, and only on success; rechecking
                        // the stored code leaves the state untouched.
                        if (inputLicense != null && result.status.isActive()) {
                            clock.licenseCode = inputLicense;
                            clock.dirty = true;
                        }
                        return result;
                    }
                    // Reports DEACTIVATED when any license has been deactivated on this device,
                    // otherwise UNACTIVATED.
                    String state = clock.deactivated.isEmpty() ? "UNACTIVATED" : "DEACTIVATED";
                    return new LicenseResult(new LicenseStatus(state, 0, now));
                } catch (LicenseException error) {
                    return new LicenseResult(new LicenseStatus(error.code, 0, now));
                }
            }
            default: {
                String input = code;
                LicenseManager store = this.store;
                ActivationState state = clock;
                long now = System.currentTimeMillis();
                try {
                    String deviceCode = store.requireDeviceCode();
                    String licenseCode = state.licenseCode;
                    TreeSet<String> usedCodes = state.usedCodes;
                    if (licenseCode.isEmpty()) {
                        throw new LicenseException("UNACTIVATED");
                    }
                    LicenseWindow window = LicenseCodec.decode(state.licenseCode, deviceCode);
                    // The deactivated set is matched against the decoded window's own license
                    // code, not the raw stored text.
                    if (state.deactivated.contains(window.licenseCode)) {
                        throw new LicenseException("DEACTIVATED");
                    }
                    ResetCodeResult resetCode = LicenseCodec.generateResetCode(input, window, deviceCode, now, usedCodes);
                    long generatedWindowStart = resetCode.timestamp;
                    String generatedCode = resetCode.value;
                    long now2 = System.currentTimeMillis();
                    // Decoded again with a fresh device-code read, so the window given to grant
                    // matches the time now2 used for the range check.
                    LicenseWindow decodedNow = LicenseCodec.decode(state.licenseCode, store.requireDeviceCode());
                    // 恢复码从其时间前 10 分钟到其后 24 小时内可用。
                    long earliestTime = generatedWindowStart - 600000L;
                    long latestTime = generatedWindowStart + 86400000L;
                    if (now2 < earliestTime || now2 > latestTime) {
                        return new LicenseResult(new LicenseStatus("RESET_WINDOW", decodedNow.endTime, now2));
                    }
                    // grant runs on a copy that already holds the new code and window, so the
                    // caller's state is unchanged when grant does not return ACTIVE.
                    ActivationState updated = ActivationState.copyOf(state.snapshot());
                    updated.usedCodes.add(generatedCode);
                    updated.windowStart = generatedWindowStart;
                    updated.lastCode = generatedCode;
                    LicenseResult result = store.grant(updated, decodedNow, now2, true);
                    // 成功时把已使用的恢复码和新的恢复窗口写回调用方状态。
                    if (result.status.isActive()) {
                        // usedCodes is the caller's own set, fetched before the copy, so the code
                        // is recorded in the live state.
                        usedCodes.add(generatedCode);
                        state.windowStart = updated.windowStart;
                        state.lastCode = generatedCode;
                        state.dirty = true;
                    }
                    return result;
                } catch (LicenseException error) {
                    return new LicenseResult(new LicenseStatus(error.code, 0, now));
                }
            }
        }
    }
}
