/*
 * Checked exception whose message doubles as the code field, for example "EXPIRED".
 */
package unnamed;

// 授权校验失败，携带错误码
public final class LicenseException extends Exception {
    public final String code;

    public LicenseException(String str) {
        super(str);
        this.code = str;
    }
}
