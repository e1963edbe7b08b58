/*
 * Handles back gestures: until the page is loaded and its bridge is active, back closes the
 * activity; otherwise it is passed to the page as a back script call.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.quaretor.app.MainActivity;

public final class BackPressCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        if (!activity.pageLoaded || !activity.bridgeActive) {
            activity.finish();
        } else {
            activity.evaluateScript("back", "");
        }
    }
}
