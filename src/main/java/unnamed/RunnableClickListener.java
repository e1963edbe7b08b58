/*
 * Adapts a Runnable to a view click listener, running it on every click and ignoring which view
 * was clicked.
 */
package unnamed;

import android.view.View;

// 将 Runnable 适配为点击回调
public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    public RunnableClickListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        this.action.run();
    }
}
