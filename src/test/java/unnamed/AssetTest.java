/*
 * Robolectric tests for the WebView asset handler. It must serve the bundled page to a main-frame
 * request and the script to a subresource request, each with its MIME type, and answer 403 to the
 * listed refusals, including a file whose recorded SHA-256 no longer matches its bytes. A third
 * test recomputes the digest of each file in the assets folder and checks it against the JSON
 * list, so that the list and the folder stay in step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    static final String BASE = "https://appassets.androidplatform.net/assets/";
    static final String PAGE = "number-statistics-android-sketch-live.html";
    static final String SCRIPT = "number-statistics-android-sketch-live.js";
    static final String LIST = "native-assets.sha256.json";

    static AssetResourceHandler handler() throws Exception {
        return new AssetResourceHandler(RuntimeEnvironment.getApplication().getAssets());
    }

    /**
     * Every request here uses method GET; the flag tells buildResponse whether the request comes
     * from the main frame.
     */
    static WebResourceResponse get(AssetResourceHandler handler, String url, boolean mainFrame) {
        return handler.buildResponse(Uri.parse(url), "GET", mainFrame);
    }

    @Test
    public void servesPageAndScript() throws Exception {
        var handler = handler();
        var page = get(handler, BASE + PAGE, true);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        var script = get(handler, BASE + SCRIPT, false);
        assertEquals(200, script.getStatusCode());
        assertEquals("text/javascript", script.getMimeType());
    }

    @Test
    public void refusesOthers() throws Exception {
        var handler = handler();
        // The hash list itself is refused. Then come the page loaded as a subresource, the page
        // with a query string, and the page outside the assets path.
        assertEquals(403, get(handler, BASE + LIST, false).getStatusCode());
        assertEquals(403, get(handler, BASE + PAGE, false).getStatusCode());
        assertEquals(403, get(handler, BASE + PAGE + "?a=1", true).getStatusCode());
        assertEquals(403, get(handler, "https://appassets.androidplatform.net/" + PAGE, true).getStatusCode());
        // The script's recorded hash is overwritten so it no longer matches the file's digest, and
        // the script is then refused.
        handler.assetHashes.put(SCRIPT, "00".repeat(32));
        assertEquals(403, get(handler, BASE + SCRIPT, false).getStatusCode());
    }

    @Test
    public void listMatchesFiles() throws Exception {
        var folder = new File("src/main/assets");
        var list = new JSONObject(new String(Files.readAllBytes(new File(folder, LIST).toPath()), StandardCharsets.UTF_8));
        var count = 0;
        for (var file : folder.listFiles()) {
            // The list cannot hold its own digest, so it is skipped and left out of the count.
            if (file.getName().equals(LIST)) continue;
            var hash = new StringBuilder();
            for (var b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                // A negative byte prints as its unsigned value, so a byte of -1 becomes "ff" and
                // each byte gives exactly two lowercase digits.
                hash.append(String.format("%02x", b));
            }
            // optString returns an empty string for a file missing from the list, so an unlisted
            // file fails with its name as the message.
            assertEquals(file.getName(), hash.toString(), list.optString(file.getName()));
            count++;
        }
        // Each file has already matched its entry, so equal counts also mean the list holds no
        // entry for a file that is gone.
        assertEquals(count, list.length());
    }
}
