/*
 * Starts no WebView downloads; each download request only shows a toast saying external files
 * cannot be downloaded.
 */
package unnamed;

import android.webkit.DownloadListener;

import com.quaretor.app.MainActivity;

public final class ExternalDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ExternalDownloadListener(MainActivity activity) { this.activity = activity; }

    @Override public final void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long length) { activity.showToast("不支持下载外部文件"); }
}
