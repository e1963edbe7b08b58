/*
 * Intercepts service-worker fetches for the MainActivity session captured as generation. Once that
 * session is no longer active, each request gets an empty 403 "Locked" response; otherwise it is
 * handed to the shared AssetResourceHandler with the main-frame flag set to false.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.quaretor.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class AppServiceWorkerClient extends ServiceWorkerClient {

    public final MainActivity activity;
    /**
     * Session id captured at construction and checked against the activity on every request.
     */
    public final long generation;
    public final AssetResourceHandler resourceFilter;

    public AppServiceWorkerClient(MainActivity activity, long generation, AssetResourceHandler resourceFilter) {
        this.activity = activity;
        this.generation = generation;
        this.resourceFilter = resourceFilter;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // Service Worker 的请求同样受会话锁定，并走同一资源策略。
        if (!activity.isSessionActive(generation)) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Locked",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        return resourceFilter.buildResponse(request.getUrl(), request.getMethod(), false);
    }
}
