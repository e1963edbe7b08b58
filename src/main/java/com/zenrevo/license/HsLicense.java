/*
 * Uninstantiable holder whose nested Result bundles, in final public fields, a status string,
 * expiry and current times in milliseconds, a device code and a count of days left.
 */
package com.zenrevo.license;

/**
 * The result type of QslLicense's checks; the calls themselves live in QslLicense.
 */
public final class HsLicense {
    private HsLicense() {}

    public static final class Result {
        public final String status;
        public final long expiresMs;
        public final long nowMs;
        public final String deviceCode;
        public final int daysLeft;

        public Result(String status, long expiresMs, long nowMs, String deviceCode, int daysLeft) {
            this.status = status;
            this.expiresMs = expiresMs;
            this.nowMs = nowMs;
            this.deviceCode = deviceCode;
            this.daysLeft = daysLeft;
        }
    }
}
