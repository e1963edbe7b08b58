/*
 * Loads the license public key once when the class initializes. If loading throws, publicKey stays
 * null, so every reader has to handle null.
 */
package unnamed;

import java.security.PublicKey;

// 持有授权公钥常量
public abstract class PublicKeyHolder {
    public static final PublicKey publicKey;

    static {
        PublicKey loadPublicKey;
        try {
            loadPublicKey = LicenseCodec.loadPublicKey();
        } catch (Exception unused) {
            loadPublicKey = null;
        }
        publicKey = loadPublicKey;
    }
}
