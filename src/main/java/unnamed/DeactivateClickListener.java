/*
 * Runs after the user confirms deactivation. It asks the license storage to read the authorization
 * through a DeactivationReceiptIssuer, and the result is the receipt text. It then runs the reset
 * action and shows a dialog whose copy button hands the receipt to CopyLicenseClickListener. Any
 * runtime failure shows a retry message in the activation view's status line instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quaretor.app.MainActivity;

// 确认退激活后弹出回执复制框
public final class DeactivateClickListener implements DialogInterface.OnClickListener {
    public final OfflineActivationView view;
    public final LicenseManager license;
    public final MainActivityAction resetter;
    public final MainActivity activity;

    public DeactivateClickListener(OfflineActivationView offlineActivationView, LicenseManager licenseManager, MainActivityAction mainActivityAction, MainActivity mainActivity) {
        this.view = offlineActivationView;
        this.license = licenseManager;
        this.resetter = mainActivityAction;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final OfflineActivationView offlineActivationView = this.view;
        LicenseManager licenseManager = this.license;
        MainActivityAction mainActivityAction = this.resetter;
        MainActivity mainActivity = this.activity;
        try {
            final String str;
            // Locking on the manager serializes this storage read with any other block that
            // synchronizes on the same LicenseManager.
            synchronized (licenseManager) {
                try {
                    str = (String) licenseManager.storage.readAuthorization(new DeactivationReceiptIssuer(licenseManager));
                } catch (Exception e) {
                    // SecurityException is a RuntimeException, so the outer catch turns it into
                    // the status message, and the resetter and receipt dialog are skipped.
                    throw new SecurityException("退激活未完成，授权记录已保留，请核对设备与授权存储", e);
                }
            }
            mainActivityAction.run();
            new AlertDialog.Builder(mainActivity).setTitle("本机已退激活").setMessage(str)
                    .setPositiveButton("复制回执", new CopyLicenseClickListener(offlineActivationView, str))
                    .setNegativeButton("关闭", null).show();
        } catch (RuntimeException unused) {
            offlineActivationView.statusView.setText("退激活未完成，请重试");
        }
    }
}
