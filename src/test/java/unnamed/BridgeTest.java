/*
 * Robolectric tests for the JSON bridge between the page and the native side. They cover keyed
 * storage with an expected-value check, long values stored in chunks, the clipboard, export and
 * import of pricing files through the document pickers, image sharing, the license screen, and the
 * strict request parser with its size bounds. Requests go through Behind.request, as WebView would
 * send them from a worker thread. Asynchronous results are read back from the last script the
 * activity evaluated.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.ImageShareProvider;
import com.zenrevo.app.Behind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * These are the two storage keys the bridge accepts in these tests; the parser test shows that
     * another key is answered with storage-key-denied.
     */
    static final String A = "number-statistics-android-a", B = "number-statistics-android-b";
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each test starts from a running workspace whose page has already sent page.ready
        // successfully.
        activity = Behind.startWorkspace();
        assertTrue(ask("action", "page.ready").getBoolean("ok"));
    }

    // One bridge request made from a worker thread, as WebView makes it.
    JSONObject ask(Object... pairs) throws Exception {
        var json = new JSONObject();
        // The arguments alternate between name and value. An odd count reads past the end of the
        // array and throws.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(Behind.request(activity, json.toString()));
    }

    // The argument of the page's last script call, once it names the function.
    JSONObject reply(String function) throws Exception {
        // This polls up to 200 times at 10 ms, about two seconds, idling the main looper so that
        // posted script calls run. String.valueOf turns a null script into "null", so the loop
        // keeps waiting.
        for (int i = 0; i < 200 && !String.valueOf(Behind.lastScript(activity)).contains(function); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        var script = Behind.lastScript(activity);
        assertTrue(script, script.contains(function));
        // The JSON between the first '(' and the last ')' is taken, so receiveStorage({...})
        // yields {...}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    static String q(String text) {
        // Lets JSON be written with single quotes: each ' becomes ", so an escaped \' in the
        // source ends up as \" inside a JSON string.
        return text.replace('\'', '"');
    }

    static String code(String input) {
        // Returns the message of the IllegalArgumentException that parse throws; that message is
        // the error code.
        return assertThrows(IllegalArgumentException.class, () -> NativeRequests.parse(input, false)).getMessage();
    }

    @Test
    public void storage() throws Exception {
        assertTrue(ask("action", "storage.set", "key", A, "value", "一").getBoolean("ok"));
        // An expected value of null means the key must be absent, and B has not been set yet. The
        // next lines show the other cases: a wrong expected value conflicts, and a set with no
        // expected value on an existing key also conflicts.
        assertTrue(ask("action", "storage.set", "key", B, "value", "二", "expected", JSONObject.NULL).getBoolean("ok"));
        assertEquals("一", ask("action", "storage.get", "key", A).getString("value"));
        assertEquals("storage-conflict", ask("action", "storage.set", "key", A, "value", "三", "expected", "旧").getString("code"));
        assertEquals("storage-conflict", ask("action", "storage.set", "key", B, "value", "三").getString("code"));
        // Removal checks the expected value too. Afterwards A reads as null while B is left
        // unchanged.
        assertTrue(ask("action", "storage.remove", "key", A, "expected", "一").getBoolean("ok"));
        assertTrue(ask("action", "storage.get", "key", A).isNull("value"));
        assertEquals("二", ask("action", "storage.get", "key", B).getString("value"));

        var host = Behind.host(activity);
        // host.storage only queues the request with id q1. The answer arrives later as a
        // receiveStorage call that carries the same id.
        assertTrue(Behind.onWorker(() -> host.storage("q1", q("{'action':'storage.get','key':'" + B + "'}"))));
        var queued = reply("receiveStorage");
        assertEquals("q1", queued.getString("id"));
        assertEquals("二", queued.getString("value"));
    }

    @Test
    public void chunkedSnapshot() throws Exception {
        // The pair sits across the 16384-char boundary, so the first chunk ends before it.
        var value = "a".repeat(16383) + "😀" + "b".repeat(20000);
        // The value is 16383 + 2 + 20000 = 36385 chars. It must come back whole, with the pair
        // intact where the chunk boundary falls.
        assertTrue(ask("action", "storage.set", "key", A, "value", value).getBoolean("ok"));
        assertEquals(value, ask("action", "storage.get", "key", A).getString("value"));
        // A conditional set that uses the long value as the expected value succeeds, so the
        // comparison works on the chunked value.
        assertTrue(ask("action", "storage.set", "key", A, "value", value + "c", "expected", value).getBoolean("ok"));
        assertEquals(value + "c", ask("action", "storage.get", "key", A).getString("value"));

        var writer = new Sha256Writer();
        // The surrogate pair is split across two appends. The writer must still hash the whole
        // code point as UTF-8: 1 + 4 + 1 = 6 bytes.
        writer.append("a\ud83d");
        writer.append("\ude00b");
        assertEquals(6, writer.byteCount);
        // BigInteger with signum 1 reads the digest as unsigned, and %064x keeps leading zeros so
        // the result lines up with the 64-digit hex string.
        assertEquals(SnapshotStore.sha256Hex("a😀b"), String.format("%064x", new BigInteger(1, writer.messageDigest.digest())));
    }

    @Test
    public void clipboard() throws Exception {
        assertTrue(ask("action", "clipboard.write", "text", "复制 1,2").getBoolean("ok"));
        assertEquals("复制 1,2", ask("action", "clipboard.read").getString("value"));
    }

    @Test
    public void pricingFiles() throws Exception {
        var resolver = shadowOf(activity.getContentResolver());
        // Export answers ok at once and opens a create-document picker. The text is written only
        // after the picker returns a target.
        assertTrue(ask("action", "pricing.export", "id", "pricing-1", "text", "{\"赔率\":1}").getBoolean("ok"));
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        var target = Uri.parse("content://docs/out.json");
        var out = new ByteArrayOutputStream();
        // Writes the resolver makes to the target URI land in out, so the exported text can be
        // checked.
        resolver.registerOutputStream(target, out);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("{\"赔率\":1}", out.toString(UTF_8));
        var exported = reply("receivePricingFile");
        assertEquals("pricing-1", exported.getString("id"));
        assertTrue(exported.getBoolean("ok"));

        var source = Uri.parse("content://docs/in.json");
        // The source stream is registered before the import starts, so the picker result can be
        // read at once.
        resolver.registerInputStream(source, new ByteArrayInputStream("{\"号\":2}".getBytes(UTF_8)));
        assertTrue(ask("action", "pricing.import", "id", "pricing-2").getBoolean("ok"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(source));
        var imported = reply("receivePricingFile");
        assertEquals("pricing-2", imported.getString("id"));
        assertEquals("{\"号\":2}", imported.getString("value"));
    }

    @Test
    public void shareImage() throws Exception {
        // 24 bytes: the PNG signature followed by zero padding from copyOf.
        var png = Arrays.copyOf(ImageShareProvider.PNG_SIGNATURE, 24);
        var dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
        assertTrue(ask("action", "share.image", "dataUrl", dataUrl).getBoolean("ok"));
        var chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent. That intent's EXTRA_STREAM is a content URI, and
        // reading it must return the same bytes.
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Left open: closing a provider's stream needs --add-opens java.base/java.io under Robolectric.
        assertArrayEquals(png, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void licenseManage() throws Exception {
        // license.manage replaces the WebView with the license screen. The switch runs on the main
        // looper, so it is idled before the views are checked.
        assertTrue(ask("action", "license.manage").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertNotNull(root.findViewWithTag("offline-activation"));
        assertNull(activity.webView);
        // The return button brings the WebView back and removes the activation views.
        root.findViewWithTag("license-return").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.webView);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("offline-activation"));
    }

    @Test
    public void parser() throws Exception {
        var json = NativeRequests.parse(q(" { 'action' : 'storage.set', 'key':'k\\u0041\\/',"
                + " 'value':'\\'\\\\\\b\\f\\n\\r\\t\\ud83d\\ude00', 'expected' : null } "), false);
        assertEquals("kA/", json.getString("key"));
        assertEquals("\"\\\b\f\n\r\t😀", json.getString("value"));
        assertTrue(json.isNull("expected"));
        for (var bad : new String[]{"{'action':'x\\q'}", "{'action':'\\u12G4'}", "{'action':'\\u０１２３'}",
                "{'action':'a\tb'}", "{'action':'open", "{'action':'a','key':'k','key':'k'}", "{'action':'a',}"}) {
            assertEquals(bad, "invalid-native-request", code(q(bad)));
        }
        // Bounds: names 256 chars, texts 33554432 chars and UTF-8 bytes, data URLs 30000020 chars.
        NativeRequests.parse(q("{'action':'storage.get','key':'" + "k".repeat(256) + "'}"), false);
        assertEquals("native-request-too-large", code(q("{'action':'storage.get','key':'" + "k".repeat(257) + "'}")));
        // 8,388,608 emoji make 16,777,216 chars but exactly 33,554,432 UTF-8 bytes, so this value
        // sits on the byte bound and one more emoji goes over it.
        var pairs = "😀".repeat(8_388_608);
        NativeRequests.parse(q("{'action':'storage.set','key':'k','value':'" + pairs + "'}"), false);
        assertEquals("native-request-too-large", code(q("{'action':'storage.set','key':'k','value':'" + pairs + "😀'}")));
        // This is one char over the 30000020-char bound for data URLs.
        assertEquals("native-request-too-large", code(q("{'action':'share.image','dataUrl':'" + "a".repeat(30_000_021) + "'}")));

        // Broken JSON sent through the full request path comes back as an error reply with a code,
        // not as an exception.
        assertEquals("invalid-native-request", new JSONObject(Behind.request(activity, "{\"action\":\"storage.get\"")).getString("code"));
        assertEquals("native-action-denied", ask("action", "file.delete").getString("code"));
        assertEquals("storage-key-denied", ask("action", "storage.get", "key", "other-key").getString("code"));
    }
}
