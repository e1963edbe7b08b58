/*
 * Issues a deactivation receipt for the license held in the activation state and then clears that
 * license. It decodes the stored code with this device's code to get the license id. It stamps the
 * current time at UTC+8 and wraps the id, device and time with a random receipt id in a JSON
 * payload. That payload is base64url-encoded behind the "HS-DEACT-1." prefix.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.UUID;

public final class DeactivationReceiptIssuer implements AuthorizationTask {
    public final Object manager;
    public DeactivationReceiptIssuer(Object manager) { this.manager = manager; }
    @Override public Object execute(ActivationState state) throws LicenseException {
        LicenseManager manager = (LicenseManager) this.manager;
        if (state.licenseCode.isEmpty()) throw new SecurityException("没有可退激活的授权");
        // Decoding happens before any state change, so a decode failure leaves the license in
        // place.
        String device = manager.requireDeviceCode(); String licenseId = LicenseCodec.decode(state.licenseCode, device).licenseCode;
        Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
        if (now.toEpochMilli() < 0) throw new SecurityException("设备时间不合法");
        String time = now.atOffset(ZoneOffset.ofHours(8)).format(LicenseManager.TIME_FORMAT);
        // The formatted time must have whole seconds and the literal +08:00 offset; any other
        // shape from TIME_FORMAT is refused.
        if (!time.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\+08:00"))
            throw new SecurityException("设备时间不合法");
        String payload = "{\"v\":1,\"receipt_id\":\"" + UUID.randomUUID() + "\",\"license_id\":\"" + licenseId
                + "\",\"product\":\"AND\",\"device_code\":\"" + device + "\",\"deactivated_at\":\"" + time + "\"}";
        String token = "HS-DEACT-1." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        if (token.length() > 1024) throw new SecurityException("退激活回执格式错误");
        // State is changed only after the token passes the length check, so every earlier throw
        // keeps the license active.
        state.deactivated.add(licenseId); state.licenseCode = ""; state.dirty = true; return token;
    }
}
