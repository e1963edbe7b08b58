/*
 * Builds the offline activation screen in code as a scrolling column of text, cards and buttons.
 * The constructor reads the license status to pick the status text and colour, and shows the
 * device code with a copy button. It adds an activation input whose buttons run PasteLicenseAction
 * and LicenseCheckTask mode 0. A time-recovery card using LicenseCheckTask mode 1 appears only for
 * TIME_ROLLBACK, and the deactivate and return buttons appear only while active. Helpers size
 * everything in dp and append each view to its parent in call order, which sets screen order.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaretor.app.MainActivity;
import com.zenrevo.app.R;
import com.zenrevo.license.QslLicense;

// 离线激活界面：设备码展示与授权码输入
public final class OfflineActivationView extends ScrollView {
    public final MainActivity activity;
    public final LinearLayout content;
    public final TextView statusView;

    public OfflineActivationView(final MainActivity mainActivity, final LicenseManager licenseManager,
                                 LicenseStatus status, MainActivityAction mainActivityAction) {
        super(mainActivity);
        this.activity = mainActivity;
        // String tags give the screen and its controls fixed identifiers, since none of them has a
        // resource id.
        setTag("offline-activation");
        setFillViewport(true);
        setBackgroundColor(-986894);
        this.content = new LinearLayout(mainActivity);
        this.content.setOrientation(LinearLayout.VERTICAL);
        this.content.setPadding(dp(16), dp(8), dp(16), dp(24));
        addView(this.content);
        String string = mainActivity.getString(R.string.app_name);
        TextView title = addText(this.content, string, 16, Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setMinHeight(dp(52));
        // Three states get fixed messages; any other state shows the status's own message text.
        String state = status.state;
        String displayMessage;
        switch (state) {
            case "UNACTIVATED":
                displayMessage = "当前未激活，请输入授权码。";
                break;
            case "EXPIRED":
                displayMessage = "授权已到期，请重新激活。";
                break;
            case "TIME_ROLLBACK":
                displayMessage = "系统时间异常，请先校准手机时间。";
                break;
            default:
                displayMessage = status.message;
                break;
        }
        this.statusView = addText(this.content, displayMessage, 12,
                !"UNACTIVATED".equals(state) && !status.isActive() ? -1879470 : -10592674);
        this.statusView.setTag("license-status");
        LinearLayout keyCard = createCard();
        LinearLayout keyRow = new LinearLayout(mainActivity);
        keyRow.setGravity(Gravity.CENTER_VERTICAL);
        keyCard.addView(keyRow, createParams());
        addText(keyRow, "设备码", 12, -7105897).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // UiDispatchTask kind 0 is bound as the copy action for the device code.
        addButton(keyRow, "复制", "license-copy-device", new UiDispatchTask(this, licenseManager, 0));
        String key = licenseManager.getDeviceCode();
        // An empty device code is replaced by a retry hint in the displayed text.
        if (key.isEmpty()) {
            key = "无法获取设备码，请重试";
        }
        TextView keyText = addText(keyCard, key, 12, -13421773);
        // Selectable text lets the user also copy the code by hand.
        keyText.setTextIsSelectable(true);
        keyText.setTag("license-device-code");
        LinearLayout activCard = createCard();
        addText(activCard, "授权码", 12, -7105897);
        EditText activInput = addInput(activCard, "请输入授权码", "license-input");
        LinearLayout activRow = createEndRow(activCard);
        addButton(activRow, "从剪贴板填入", "license-paste", new PasteLicenseAction(activInput));
        // The same LicenseCheckTask class handles activation with mode 0 and time recovery with
        // mode 1, each reading its own input field.
        addButton(activRow, "激活", "license-activate", new LicenseCheckTask(this, licenseManager, activInput, mainActivityAction, 0));
        if ("TIME_ROLLBACK".equals(state)) {
            LinearLayout timeCard = createCard();
            addText(timeCard, "校时恢复", 12, -7105897);
            addText(timeCard, "请先校准手机时间；如仍锁定，再输入免费校时恢复码。恢复不会延长授权。", 12, -10592674);
            EditText timeInput = addInput(timeCard, "请输入校时恢复码", "license-reset-input");
            LinearLayout timeRow = createEndRow(timeCard);
            addButton(timeRow, "校时恢复", "license-recover", new LicenseCheckTask(this, licenseManager, timeInput, mainActivityAction, 1));
        }
        // The return and deactivation buttons are added only while the license is active, so
        // otherwise the user stays on this screen.
        if (status.isActive()) {
            LinearLayout returnRow = createEndRow(this.content);
            addButton(returnRow, "退激活", "license-deactivate",
                    new DispatchTask(this, mainActivity, licenseManager, mainActivityAction, 0));
            // The same mainActivityAction that DeactivateClickListener runs after deactivating
            // also serves as the return action here.
            addButton(returnRow, "返回会算", "license-return", mainActivityAction);
        }
        QslLicense.showStatus(this.content, mainActivity);
        QslLicense.appendContact(this.content, mainActivity);
    }

    /**
     * Creates a horizontal row whose children align to the end, adds it to parent with the shared
     * params, and returns it so buttons can be added.
     */
    public final LinearLayout createEndRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this.activity);
        row.setGravity(Gravity.END);
        parent.addView(row, createParams());
        return row;
    }

    /**
     * The radius is given in dp and converted, so 6 becomes 12 px at density 2.0.
     */
    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Pressed and focused share one colour and every other state uses another. The empty state set
     * must be added last, because a StateListDrawable takes the first matching entry and an empty
     * set matches every state.
     */
    public final void addButton(LinearLayout parent, String text, String tag, Runnable action) {
        Button button = new Button(this.activity);
        button.setText(text);
        button.setTag(tag);
        button.setTextSize(12.0f);
        button.setAllCaps(false);
        button.setMinWidth(dp(56));
        button.setMinHeight(dp(32));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setElevation(0.0f);
        // Removing elevation and the state list animator keeps the flat button from lifting when
        // pressed.
        button.setStateListAnimator(null);
        button.setTextColor(Color.WHITE);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(-16750892, 6));
        drawable.addState(new int[]{android.R.attr.state_focused}, roundedBackground(-16750892, 6));
        drawable.addState(new int[0], roundedBackground(-16745473, 6));
        button.setBackground(drawable);
        // Clicks reach action.run through RunnableClickListener on the main thread.
        button.setOnClickListener(new RunnableClickListener(action));
        parent.addView(button);
    }

    /**
     * Cards are always appended to content, not to a caller's parent, so they stack in creation
     * order after existing views.
     */
    public final LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(4));
        card.setBackground(roundedBackground(Color.WHITE, 8));
        LinearLayout.LayoutParams params = createParams();
        params.bottomMargin = dp(16);
        this.content.addView(card, params);
        return card;
    }

    public final int dp(int value) {
        // Example: at density 1.5, a value of 13 gives 19.5, which Math.round turns into 20 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final EditText addInput(LinearLayout parent, String hint, String tag) {
        EditText input = new EditText(this.activity);
        input.setTag(tag);
        input.setHint(hint);
        input.setTextSize(14.0f);
        // Multi-line text with suggestions off keeps the keyboard from altering a typed or pasted
        // code.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setMinHeight(dp(96));
        input.setMaxLines(4);
        input.setPadding(dp(8), dp(8), dp(8), dp(8));
        input.setBackground(roundedBackground(-986894, 6));
        input.setSelectAllOnFocus(false);
        // Text beyond 4097 characters is cut by the filter, which TextView also applies to
        // setText, so a pasted code is cut the same way.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4097)});
        parent.addView(input, createParams());
        return input;
    }

    public final TextView addText(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        parent.addView(view, createParams());
        return view;
    }

    public final LinearLayout.LayoutParams createParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every view built with these params gets the same bottom margin; createCard then replaces
        // it with a larger one.
        params.bottomMargin = dp(8);
        return params;
    }
}
