/*
 * Runs one activity action chosen by code: 0 checks the license again, 1 first clears pricingReply
 * and the suspended flag and then checks it, and any other code delivers shared text.
 */
package unnamed;

import com.quaretor.app.MainActivity;

public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                activity.checkLicense();
                return;
            case 1:
                activity.pricingReply = null;
                activity.suspended = false;
                activity.checkLicense();
                return;
            default:
                activity.deliverSharedText();
                return;
        }
    }
}
