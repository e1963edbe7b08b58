/*
 * Holds an immutable license outcome: a state code, a user-facing message chosen from it in the
 * constructor, the time of the check, and a second long that callers set to 0 on failure. Any
 * state not listed, including codes carried by LicenseException, gets the format or signature
 * failure message, and isActive is true only for exactly "ACTIVE".
 */
package unnamed;

public final class LicenseStatus {

    public final String state;
    public final String message;
    public final long timestamp;
    public final long windowStart;

    public LicenseStatus(String state, long windowStart, long timestamp) {
        this.state = state;
        this.windowStart = windowStart;
        this.timestamp = timestamp;
        String message;
        // state must not be null, because a switch on a null String throws NullPointerException.
        switch (state) {
            case "UNACTIVATED":
                message = "尚未激活，请输入本设备授权码";
                break;
            case "DEVICE_ERROR":
                message = "无法读取有效设备身份，不能激活";
                break;
            case "WRONG_PRODUCT":
                message = "授权码不属于 Android 产品";
                break;
            case "INVALID_DATE":
                message = "授权日期不合法或超过一年上限";
                break;
            case "NOT_STARTED":
                message = "授权尚未开始，请核对购买日期与系统时间";
                break;
            case "RESET_USED":
                message = "此校时恢复码已使用";
                break;
            case "WRONG_LICENSE":
                message = "校时恢复码与原授权不匹配";
                break;
            case "WRONG_DEVICE":
                message = "授权码与当前设备不匹配";
                break;
            case "EXPIRED":
                message = "授权已到期，订单与配置仍保留";
                break;
            case "AUTH_ERROR":
                message = "授权元数据无法安全读取或保存，业务已锁定；请保留现有数据并联系所有者";
                break;
            case "RESET_WINDOW":
                message = "当前时间不在校时恢复码允许范围内";
                break;
            case "DEACTIVATED":
                message = "此授权已在本机退激活，请联系所有者换机签发";
                break;
            case "TIME_ROLLBACK":
                message = "系统时间异常，请校正时间或联系所有者获取免费校时恢复码";
                break;
            case "ACTIVE":
                message = "授权有效";
                break;
            default:
                message = "授权码格式、发行域或签名校验失败";
                break;
        }
        this.message = message;
    }

    public final boolean isActive() {
        return "ACTIVE".equals(state);
    }
}
