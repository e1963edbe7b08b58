/*
 * Passes each JSON response it receives straight to handleResponse of the DrawReadService it was
 * created for.
 */
package unnamed;

import com.quaretor.app.platform.DrawReadService;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class DrawReadCallback implements Consumer<JSONObject> {
    public final DrawReadService service;

    public DrawReadCallback(DrawReadService drawReadService) {
        this.service = drawReadService;
    }

    @Override
    public final void accept(JSONObject response) {
        service.handleResponse(response);
    }
}
