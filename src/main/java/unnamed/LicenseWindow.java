/*
 * Holds a license code with a validity window whose start is inclusive and whose end is exclusive.
 */
package unnamed;

// 一个授权码的有效时间窗口
public final class LicenseWindow {
    public final String licenseCode;
    public final long startTime;
    public final long endTime;

    public LicenseWindow(String str, long startTime, long endTime) {
        this.licenseCode = str;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Example: with a window of 100 to 200, time 99 throws NOT_STARTED, 100 and 199 pass, and 200
     * throws EXPIRED.
     */
    public final void checkTime(long j) throws LicenseException {
        if (j < this.startTime) {
            throw new LicenseException("NOT_STARTED");
        }
        if (j >= this.endTime) {
            throw new LicenseException("EXPIRED");
        }
    }
}
