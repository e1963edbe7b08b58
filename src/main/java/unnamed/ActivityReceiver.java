/*
 * Re-runs the activity's licence check on each broadcast it receives, whatever the intent; which
 * broadcasts arrive depends on where it is registered.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaretor.app.MainActivity;

// 系统时间或时区变化时立即重新检查授权
public final class ActivityReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public ActivityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.checkLicense();
    }
}
