/*
 * Click handler that dismisses whichever dialog it is attached to.
 */
package unnamed;

import android.content.DialogInterface;

// “稍后”按钮：只关闭对话框
public final class DialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
