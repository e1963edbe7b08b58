/*
 * Carries a status and, through the four-argument constructor, a wall-clock base, an elapsed-time
 * anchor and the bound device code; the one-argument form leaves them at 0, 0 and null.
 */
package unnamed;

// 授权检查结果，成功时带上时间锚点
public final class LicenseResult {
    public final LicenseStatus status;
    public final long baseWallMs;
    public final long anchorElapsedMs;
    public final String boundDeviceCode;

    public LicenseResult(LicenseStatus status) {
        this(status, 0, 0, null);
    }

    public LicenseResult(LicenseStatus status, long baseWallMs, long anchorElapsedMs, String boundDeviceCode) {
        this.status = status;
        this.baseWallMs = baseWallMs;
        this.anchorElapsedMs = anchorElapsedMs;
        this.boundDeviceCode = boundDeviceCode;
    }
}
