/*
 * Work run against an ActivationState, returning any value or throwing.
 */
package unnamed;

import java.io.IOException;

// 在授权存储的锁与事务内对记录执行的一次操作
public interface AuthorizationTask {
    Object execute(ActivationState state) throws IOException, LicenseException;
}
