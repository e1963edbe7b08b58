/*
 * Tests the share-import rules without any activity. `read` turns strings into "text" parts and
 * URIs into image parts, then hands them to ShareInbox.readShareText. `content` feeds raw bytes to
 * ShareFiles.readShareContent. The checks cover when "[图片]" placeholders appear, the input size
 * limit, BOM-based UTF-16 decoding and GB18030 text inside zips.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zenrevo.app.Behind;
import com.zenrevo.repair.ShareArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {
    /**
     * Eight bytes used as image content for every registered URI and zip image entry;
     * readShareContent answers them with flag true and "[图片]".
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    @Before
    public void license() throws Exception {
        Behind.seedLicense();
    }

    static String read(Object... parts) throws Exception {
        JSONArray array = new JSONArray();
        for (Object part : parts) {
            // Any part that is not a String is cast to Uri, so any other type fails with
            // ClassCastException.
            if (part instanceof String) { array.put(new JSONObject().put("text", part)); continue; }
            Uri uri = (Uri) part;
            // The supplier builds a new stream on each open, so the same URI can be read more than
            // once.
            shadowOf(Behind.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PNG));
            array.put(new JSONObject().put("uri", uri.toString()).put("mime", "image/png"));
        }
        return ShareInbox.readShareText(Behind.app(), new JSONObject().put("parts", array));
    }

    static String content(byte[] bytes) throws Exception {
        return ShareFiles.readShareContent(new ByteArrayInputStream(bytes)).text;
    }

    @Test
    public void imagePlaceholdersGiveWayToTimedChat() throws Exception {
        Uri photo = Uri.parse("content://unnamed.share.test/photo.jpg"), shot = Uri.parse("content://unnamed.share.test/shot.png");
        // Images alone, or beside a plain note, each give one "[图片]" line. With the timed chat
        // below, the image placeholder is dropped and the chat comes back alone.
        assertEquals("[图片]\n[图片]", read(photo, shot));
        assertEquals("备注\n[图片]", read("备注", photo));
        String chat = "张三 09:30\n买 3 注\n李四 21:05\n跟 2 注";
        assertEquals(chat, read(chat, photo));
    }

    @Test
    public void contentIsBoundedAndDecoded() throws Exception {
        byte[] limit = new byte[2_000_000];
        Arrays.fill(limit, (byte) 'a');
        // The limit is inclusive: exactly 2,000,000 bytes decode in full, and 2,000,001 throw
        // ShareImportException.
        assertEquals(2_000_000, content(limit).length());
        assertThrows(ShareImportException.class, () -> content(Arrays.copyOf(limit, 2_000_001)));
        StringFlagPair image = ShareFiles.readShareContent(new ByteArrayInputStream(PNG));
        assertTrue(image.flag);
        assertEquals("[图片]", image.text);
        byte[] le = "开奖\r\n03".getBytes(StandardCharsets.UTF_16LE), bom = new byte[le.length + 2];
        // Puts FF FE before the UTF-16LE bytes; decoding keeps the CRLF as it is.
        bom[0] = (byte) 0xFF; bom[1] = (byte) 0xFE;
        System.arraycopy(le, 0, bom, 2, le.length);
        assertEquals("开奖\r\n03", content(bom));
        // Encoding U+FEFF with UTF_16BE yields a leading FE FF, and the decoded text drops it.
        assertEquals("开奖", content("\uFEFF开奖".getBytes(StandardCharsets.UTF_16BE)));
        // The same little-endian bytes without a BOM are rejected.
        assertThrows(ShareImportException.class, () -> content(le));
    }

    @Test
    public void zipTextFallsBackToGb18030() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("记录.TXT"));
            out.write("第一期 开奖 03,17,28".getBytes(Charset.forName("GB18030")));
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(PNG);
        }
        // Only the text entry comes back, decoded as GB18030 although its extension is upper case;
        // the image entry adds nothing.
        assertEquals("第一期 开奖 03,17,28", ShareArchive.readZip(new ByteArrayInputStream(zip.toByteArray())));
    }
}
