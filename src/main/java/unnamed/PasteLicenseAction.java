/*
 * Fills the given input with the license code that QslLicense.clipboardCard finds on the clipboard
 * and moves the cursor to the end. A null result shows a long toast instead and leaves the input
 * unchanged.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Toast;

import com.zenrevo.license.QslLicense;

// 从剪贴板粘贴授权码到输入框
public final class PasteLicenseAction implements Runnable {
    private final EditText input;

    public PasteLicenseAction(EditText editText) {
        this.input = editText;
    }

    @Override
    public final void run() {
        String clipboardCard = QslLicense.clipboardCard(input.getContext());
        if (clipboardCard != null) {
            input.setText(clipboardCard);
            input.setSelection(input.getText().length());
        } else {
            Toast.makeText(input.getContext(), "剪贴板里没有找到完整授权码，请先复制卡密", Toast.LENGTH_LONG).show();
        }
    }
}
