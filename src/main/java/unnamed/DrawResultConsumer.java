/*
 * Hands each final draw response to the activity as a mode-2 UiDispatchTask through postIfSession,
 * tagged with the session id captured at construction.
 */
package unnamed;

import com.quaretor.app.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class DrawResultConsumer implements Consumer<JSONObject> {
    public final MainActivity activity;
    public final long sessionId;

    public DrawResultConsumer(MainActivity mainActivity, long sessionId) {
        this.activity = mainActivity;
        this.sessionId = sessionId;
    }

    @Override
    public final void accept(JSONObject response) {
        UiDispatchTask uiTask = new UiDispatchTask(activity, response, 2);
        activity.postIfSession(this.sessionId, uiTask);
    }
}
