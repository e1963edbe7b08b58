/*
 * Dialog click listener that finishes the given MainActivity whichever button was pressed,
 * ignoring the which value.
 */
package unnamed;

import android.content.DialogInterface;

import com.quaretor.app.MainActivity;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public ExitDialogListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
