/*
 * Turns shared archives into plain text parts. expand walks the payload's "parts" array and
 * replaces each content-URI part whose data starts with the ZIP signature "PK" with one {"text":
 * ...} part; every other part is kept as is. readZip reads the archive entry by entry and keeps
 * only entries whose names look like text files. It turns their bytes into strings through decode,
 * reduces HTML and XML to plain text, and joins the pieces with newlines. Limits on entry count,
 * uncompressed size and text length stop the work with an IOException.
 */
package com.zenrevo.repair;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareArchive {
    public static JSONObject expand(Context context, JSONObject payload) throws Exception {
        JSONArray parts = payload.getJSONArray("parts");
        JSONArray expanded = new JSONArray();
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.getJSONObject(index);
            if (!part.has("uri")) {
                expanded.put(part);
                continue;
            }
            Uri uri = Uri.parse(part.getString("uri"));
            // Only content URIs are opened here; file, http or other schemes pass through
            // untouched.
            if (!"content".equals(uri.getScheme())) {
                expanded.put(part);
                continue;
            }
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 BufferedInputStream buffered = new BufferedInputStream(input)) {
                // The stream is marked, two bytes are peeked, and then it is reset so readZip
                // starts at byte 0. Without the reset, ZipInputStream would never see the local
                // header signature.
                buffered.mark(4);
                int first = buffered.read();
                int second = buffered.read();
                buffered.reset();
                if (first == 'P' && second == 'K') {
                    String text = readZip(buffered);
                    // An archive with no usable text fails the whole call instead of being dropped
                    // silently.
                    if (text.trim().isEmpty()) throw new java.io.IOException("分享压缩包没有可读取的文字消息，请提供原始分享文件以检查格式");
                    expanded.put(new JSONObject().put("text", text));
                } else {
                    expanded.put(part);
                }
            }
        }
        // Re-parsing the serialized payload gives an independent copy; only its "parts" is
        // replaced.
        return new JSONObject(payload.toString()).put("parts", expanded);
    }
    public static String readZip(InputStream stream) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            byte[] buffer = new byte[8192];
            int entries = 0;
            int total = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directories count toward the 512-entry limit too, because the counter goes up
                // before the isDirectory check.
                if (++entries > 512) throw new java.io.IOException("分享压缩包文件过多");
                String name = entry.getName().toLowerCase(java.util.Locale.ROOT);
                if (entry.isDirectory()) continue;
                // Names are lower-cased first, so "LOG.TXT" and "page.HTM" both match.
                boolean text = name.matches(".*\\.(txt|log|csv|md|html?|xml|json)$");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int length;
                // Entries that are not text are still drained, so their bytes count toward the
                // shared 16,000,000-byte total. They are never buffered.
                while ((length = zip.read(buffer)) != -1) {
                    total += length;
                    if (total > 16_000_000) throw new java.io.IOException("分享压缩包解压内容过大");
                    if (!text) continue;
                    bytes.write(buffer, 0, length);
                    // Each text entry is also capped on its own at 2,000,000 decoded bytes.
                    if (bytes.size() > 2_000_000) throw new java.io.IOException("消息文件过大");
                }
                if (!text) continue;
                String value = decode(bytes.toByteArray());
                if (name.endsWith(".html") || name.endsWith(".htm")) {
                    // Script and style blocks are removed, together with their contents, before
                    // the markup is turned into plain text.
                    value = Html.fromHtml(value.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1>", ""), Html.FROM_HTML_MODE_LEGACY).toString();
                } else if (name.endsWith(".xml")) {
                    // In XML only the datadesc element bodies are kept, each with CDATA markers
                    // removed and HTML converted, one per line. Example:
                    // "<datadesc><![CDATA[<b>hi</b>]]></datadesc>" gives "hi\n". If no datadesc
                    // matches, the whole document is converted instead.
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?is)<datadesc(?:\\s[^>]*)?>(.*?)</datadesc>").matcher(value);
                    StringBuilder messages = new StringBuilder();
                    while (matcher.find()) {
                        messages.append(Html.fromHtml(matcher.group(1).replace("<![CDATA[", "").replace("]]>", ""), Html.FROM_HTML_MODE_LEGACY).toString()).append('\n');
                    }
                    value = messages.length() > 0 ? messages.toString() : Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString();
                }
                // Each piece is trimmed, and blank pieces add no empty lines between entries.
                if (!value.trim().isEmpty()) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append(value.trim());
                }
                // This caps the joined text, which is checked after each entry is appended.
                if (builder.length() > 2_000_000) throw new java.io.IOException("分享文字过长");
            }
        }
        return builder.toString();
    }
    static String decode(byte[] bytes) throws Exception {
        // A byte-order mark FF FE or FE FF selects Java's UTF-16 decoder, which reads the mark to
        // pick the byte order.
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) || (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF))) return new String(bytes, StandardCharsets.UTF_16);
        // A strict UTF-8 decode throws on malformed bytes, and the code then falls back to
        // GB18030. Every U+FEFF is removed from UTF-8 results, which covers a leading UTF-8 BOM.
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString().replace("\uFEFF", ""); }
        catch (CharacterCodingException ignored) { return Charset.forName("GB18030").newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString(); }
    }
}
