/*
 * Serves bundled WebView assets only after a request passes three checks: it must be a GET to the
 * fixed asset host, its path must be a flat file name listed in a SHA-256 manifest, and the bytes
 * read must hash to the listed value. The constructor loads that manifest once into assetHashes.
 * buildResponse then checks each request, reads the asset through readAll and returns the bytes
 * with the same restrictive headers that forbiddenResponse uses. Every rejection, including read
 * or hashing errors, becomes an empty 403.
 */
package unnamed;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetResourceHandler {
    /**
     * Built for every rejection in buildResponse, with no-store so the refusal is not cached and
     * the same policy headers as a successful response.
     */
    public static WebResourceResponse forbiddenResponse() {
        var headers = new java.util.HashMap<String, String>();
        headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; worker-src 'self'; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", headers, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Matches the exact main page URL, or that URL followed by a fragment; a query string or any
     * other suffix fails, and null returns false because the first equals handles null and the
     * second test is guarded.
     */
    public static boolean isMainPageUrl(String value) {
        return "https://appassets.androidplatform.net/assets/number-statistics-android-sketch-live.html".equals(value) || value != null && value.startsWith("https://appassets.androidplatform.net/assets/number-statistics-android-sketch-live.html#");
    }

    /**
     * Reads in 8 KiB chunks and throws before the total would pass 8,388,608 bytes, so a stream of
     * exactly 8 MiB (1,024 full chunks) is accepted and one more byte fails. The stream is not
     * closed here; callers wrap it in try-with-resources.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 8_388_608) {
                throw new IOException("asset-too-large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public final AssetManager assets;
    /**
     * Maps each asset file name to its expected lowercase hex SHA-256; the key set also serves as
     * the list of the only paths buildResponse will serve.
     */
    public final java.util.HashMap<String, String> assetHashes;

    public AssetResourceHandler(AssetManager assets) throws IOException, JSONException {
        assetHashes = new java.util.HashMap<String, String>();
        this.assets = assets;
        // A missing manifest or invalid JSON makes the constructor throw, so no handler exists
        // without a loaded manifest.
        try (var descriptors = assets.open("native-assets.sha256.json")) {
            var descriptor = new JSONObject(new String(readAll(descriptors), java.nio.charset.StandardCharsets.UTF_8));
            for (var path = descriptor.keys(); path.hasNext(); ) {
                var name = path.next();
                assetHashes.put(name, descriptor.getString(name));
            }
        }
    }

    public final WebResourceResponse buildResponse(Uri uri, String method, boolean allowFragment) {
        // Rejects methods other than GET, non-https schemes, other hosts, explicit ports, user
        // info, and paths outside /assets/.
        if (!"GET".equals(method) || !"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || !uri.getPath().startsWith("/assets/")) {
            return forbiddenResponse();
        }
        var path = uri.getPath().substring("/assets/".length());
        // Comparing the encoded path with the decoded one refuses any percent-escape, so for
        // example /assets/a%2Fb cannot decode into a slash. The check also refuses names missing
        // from the manifest, slashes and backslashes, and HTML unless allowFragment is set and the
        // full URL is the main page.
        if (!uri.getEncodedPath().equals("/assets/" + path) || !assetHashes.containsKey(path) || path.contains("/") || path.contains("\\") || path.endsWith(".html") && !(allowFragment && isMainPageUrl(uri.toString()))) {
            return forbiddenResponse();
        }
        try (var data = assets.open(path)) {
            var bytes = readAll(data);
            // The hash is recomputed on every request, so an asset whose content no longer matches
            // its manifest entry is refused even though its name is listed.
            var digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            var hash = new StringBuilder();
            for (var value : digest) {
                // With a Byte argument, %02x prints two lowercase digits per byte (-1 gives "ff",
                // 10 gives "0a"), producing the 64-character form the manifest is compared
                // against.
                hash.append(String.format(Locale.ROOT, "%02x", value));
            }
            if (!hash.toString().equals(assetHashes.get(path))) {
                return forbiddenResponse();
            }
            // Anything not ending in .js or .css, including .html, is labelled text/html.
            var type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "text/html";
            var headers = new java.util.HashMap<String, String>();
            headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; worker-src 'self'; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, new ByteArrayInputStream(bytes));
        } catch (Exception error) {
            return forbiddenResponse();
        }
    }
}
