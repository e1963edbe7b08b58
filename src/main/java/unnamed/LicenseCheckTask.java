/*
 * Reads the token typed into input and works out a LicenseStatus while holding the
 * LicenseManager's monitor. It then shows the status message in statusView, coloured one way for
 * active and another way for anything else. onSuccess runs only when the status is active. Mode 0
 * passes the token to verify. Other modes hand an ActivationTask with mode 1 to
 * storage.readAuthorization. On an active result they copy the activation fields into the manager,
 * and grant later measures clock rollback against those fields.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;

import java.util.WeakHashMap;

// Mode 0 verifies the entered token; other modes run it through the authorization store.
public final class LicenseCheckTask implements Runnable {
    public final OfflineActivationView activity;
    public final LicenseManager manager;
    public final EditText input;
    public final int mode;
    public final MainActivityAction onSuccess;

    public LicenseCheckTask(OfflineActivationView activity, LicenseManager manager, EditText input, MainActivityAction onSuccess, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.manager = manager;
        this.input = input;
        this.onSuccess = onSuccess;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                OfflineActivationView view = this.activity;
                LicenseManager licenseManager = this.manager;
                EditText editText = this.input;
                MainActivityAction action = this.onSuccess;
                String token = editText.getText().toString();
                long wallMs = -1;
                LicenseStatus status;
                // check() is synchronized on the manager, so holding this same monitor keeps
                // verification or activation from interleaving with a concurrent check.
                synchronized (licenseManager) {
                    if (token == null) {
                        try {
                            wallMs = System.currentTimeMillis();
                        } catch (RuntimeException ignored) {}
                        WeakHashMap instances = LicenseManager.INSTANCES;
                        status = new LicenseStatus("MALFORMED_TOKEN", 0, wallMs);
                    } else {
                        // verify turns any Throwable into an "UNACTIVATED" status, so this branch
                        // never throws.
                        status = licenseManager.verify(token);
                        // An accepted code is also recorded in the authorization store, which
                        // deactivation and time recovery read.
                        if (status.isActive()) {
                            try {
                                licenseManager.storage.readAuthorization(new ActivationTask(licenseManager, token, 0));
                            } catch (Exception ignored) {}
                            // A code deactivated here is refused by the record, and check says so.
                            status = licenseManager.check();
                        }
                    }
                }
                view.statusView.setText(status.message);
                view.statusView.setTextColor(status.isActive() ? -10592674 : -1879470);
                if (status.isActive()) action.run();
                return;
            }
            default: {
                OfflineActivationView view = this.activity;
                LicenseManager licenseManager = this.manager;
                EditText editText = this.input;
                MainActivityAction action = this.onSuccess;
                String token = editText.getText().toString();
                long wallMs = -1;
                LicenseStatus status;
                synchronized (licenseManager) {
                    try {
                        // The object returned by readAuthorization is cast to LicenseResult, so a
                        // different return type lands in the catch below.
                        LicenseResult result = (LicenseResult) licenseManager.storage.readAuthorization(new ActivationTask(licenseManager, token, 1));
                        if (result.status.isActive()) {
                            // The activation fields change only on success, so a failed attempt
                            // leaves any earlier activation and time anchor in place.
                            licenseManager.activated = true;
                            licenseManager.baseWallMs = result.baseWallMs;
                            licenseManager.anchorElapsedMs = result.anchorElapsedMs;
                            licenseManager.boundDeviceCode = result.boundDeviceCode;
                            // The granted reset lifts QslLicense's rollback lock as well.
                            com.zenrevo.license.QslLicense.resetLastSeen((Context) licenseManager.contextHolder.manager);
                        }
                        status = result.status;
                    } catch (Exception ignored) {
                        try {
                            wallMs = System.currentTimeMillis();
                        } catch (RuntimeException ignored2) {}
                        status = new LicenseStatus("AUTH_ERROR", 0, wallMs);
                    }
                }
                // The UI is updated after the lock is released, so a slow view update never blocks
                // other license calls.
                view.statusView.setText(status.message);
                view.statusView.setTextColor(status.isActive() ? -10592674 : -1879470);
                if (status.isActive()) action.run();
                return;
            }
        }
    }
}
