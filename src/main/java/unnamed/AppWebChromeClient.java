/*
 * Refuses each capability a page can request: permission requests are denied, geolocation is
 * refused without retaining the choice, and file pickers are answered at once with null.
 */
package unnamed;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class AppWebChromeClient extends WebChromeClient {

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // 不提供文件选择，直接以取消结果回调。
        filePathCallback.onReceiveValue(null);
        // Returning true tells WebView the callback is handled; it has already been invoked above.
        return true;
    }
}
