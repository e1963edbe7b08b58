/*
 * Keeps a persisted inbox of incoming shares, a JSON snapshot with pending "items" and a bounded
 * "acked" id list, and turns a share's parts into one text. receiveShare flattens an Intent into
 * parts and queues it; readParts produces the text, in-process for text-only shares or through
 * cache temp files and ShareFiles.readViaService otherwise; attachText or markFailed record the
 * outcome and ack retires the item. Each mutator reloads the snapshot, edits the parsed copy and
 * saves it together with the loaded value.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.quaretor.app.MainActivity;
import com.zenrevo.repair.ShareArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareInbox {
    /**
     * Matches a whole line of 1 to 128 characters ending in horizontal space and a 24-hour time,
     * such as "Alice 09:30"; the minutes must be two digits.
     */
    public static final Pattern timeLinePattern = Pattern.compile("(?m)^[^\\r\\n]{1,128}\\h+(?:[01]?\\d|2[0-3]):[0-5]\\d\\h*$");
    public final android.content.Context appContext;
    public final SnapshotStore store;
    public ShareInbox(MainActivity a, SnapshotStore s) { appContext = a.getApplicationContext(); store = s; }
    /**
     * Joins the kept parts in order with newlines. Characters and UTF-8 bytes, separators
     * included, are each capped at 2,000,000; an interrupted thread stops before the next part,
     * and the requireActive check repeats at the start, for each part and before returning.
     */
    public static String readShareText(Context context, JSONObject request) throws Exception { request = ShareArchive.expand(context, request); LicenseManager.getInstance(context).requireActive(); JSONArray parts = request.getJSONArray("parts");
        java.util.ArrayList<TextOptions> items = new java.util.ArrayList<>(); boolean timedText = false; long images = 0, weight = 0, texts = 0, bytes = 0;
        for (int i = 0; i < parts.length(); i++) { LicenseManager.getInstance(context).requireActive(); if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("分享读取已暂停，原始分享仍保留"); JSONObject p = parts.getJSONObject(i); TextOptions o;
            if (p.has("text")) { String t = p.getString("text"); String scanned = p.getString("text"); boolean timed = false;
                // two time-stamped lines, each followed by non-blank content
                if (scanned != null && scanned.length() >= 18) { Matcher m = timeLinePattern.matcher(scanned); if (m.find()) { int end = m.end(); if (m.find() && hasNonBlank(scanned.substring(end, m.start()))) timed = hasNonBlank(scanned.substring(m.end())); } }
                // Example: "Alice 09:30\nhello\nBob 10:05\nhi" matches twice with "hello" between
                // and "hi" after, so timed is true; the same text without "hi" stays false.
                o = new TextOptions(t, false, timed); }
            else { String u = p.getString("uri"), declared = p.optString("mime", ""); Uri uri = Uri.parse(u);
                if (!"content".equals(uri.getScheme())) throw new ShareImportException("分享文件地址不受支持");
                // The resolver's type wins; the declared mime only fills in when the resolver
                // returns null.
                String type = context.getContentResolver().getType(uri), mt = type == null ? declared : type, raw = mt.toLowerCase(Locale.ROOT), path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
                // text looks only at the resolver's type or a text extension, so a declared text
                // mime alone cannot stop an image extension from becoming a placeholder.
                boolean declaredText = type != null && type.toLowerCase(Locale.ROOT).startsWith("text/"); boolean text = declaredText || path.matches(".*\\.(txt|log|csv|json|xml|md)$");
                if (!text && (raw.startsWith("image/") || path.matches(".*\\.(png|jpg|jpeg|gif|webp|bmp|heic|heif)$"))) { o = new TextOptions("[图片]", true, false); }
                else if (!text && (raw.startsWith("video/") || path.matches(".*\\.(mp4|mov|mkv|avi|webm)$"))) { o = new TextOptions("[视频]", false, false); }
                else if (!text && (raw.startsWith("audio/") || path.matches(".*\\.(mp3|m4a|aac|wav|ogg|amr)$"))) { o = new TextOptions("[语音]", false, false); }
                else { boolean attachments = true;
                    boolean textCandidate = raw.startsWith("text/") || path.matches(".*\\.(txt|log|csv|json|xml|md)$");
                    if (!text && !textCandidate && !raw.isEmpty() && !raw.equals("*/*") && !raw.equals("application/octet-stream")) o = new TextOptions("[文件]", false, false);
                    else { try (InputStream in = context.getContentResolver().openInputStream(uri)) { StringFlagPair read = ShareFiles.readShareContent(in); String t = read.text; if (read.flag || !hasNonBlank(t)) attachments = false; o = new TextOptions(t, read.flag, attachments); } catch (IOException | SecurityException e) { throw new ShareImportException("无法完整读取分享文件，原稿未修改且分享引用仍保留", e); }
                    }
                }
            }
            // Empty results are dropped. Image placeholders are only counted here; every other
            // part adds its length plus one separator from the second on, so texts "ab" and "c"
            // give weight 2 + 1 + 1 = 4.
            String s = o.text; if (s == null || s.isEmpty()) continue; items.add(o); timedText |= o.timedText; if (o.imagePlaceholder) { images++; } else { texts++; if (texts > 1) {weight++; bytes++;} weight += s.length(); bytes += s.getBytes(StandardCharsets.UTF_8).length;
            // Checking after each part stops the import before later files are opened.
            if (weight > 2000000 || bytes > 2000000) throw new ShareImportException("分享文本超出读取上限"); } }
        // image placeholders are only emitted when no part carries timed text
        if (!timedText && images > 0) { weight += images * 4L + images - (texts > 0 ? 0 : 1); bytes += images * "[图片]".getBytes(StandardCharsets.UTF_8).length + images - (texts > 0 ? 0 : 1); }
        // Image placeholders were added just above: 4 characters and 8 UTF-8 bytes each plus a
        // separator each, one fewer with no text parts, so two images alone weigh 8 + 2 - 1 = 9.
        if (weight > 2000000 || bytes > 2000000) throw new ShareImportException("分享文本超出读取上限");
        // weight is at most 2,000,000 here, so the int capacity cast cannot overflow. When timedText
        // is set, image placeholders are left out entirely.
        StringBuilder result = new StringBuilder((int)weight); for (TextOptions o : items) { if (timedText && o.imagePlaceholder) continue; if (result.length() > 0) result.append('\n'); result.append(o.text); }
        LicenseManager.getInstance(context).requireActive(); return result.toString(); }
    /**
     * Both isWhitespace and isSpaceChar count as blank, so a run of no-break spaces is blank; null
     * is blank too.
     */
    public static boolean hasNonBlank(String s) { if (s == null) return false; for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return true; } return false; }
    /**
     * A missing snapshot starts an empty inbox with both arrays present.
     */
    public static JSONObject parseInboxState(String value) throws JSONException { if (value == null) return new JSONObject().put("items", new JSONArray()).put("acked", new JSONArray()); return new JSONObject(value); }
    /**
     * Only a pending item still without text takes the text, and its failure is cleared; otherwise
     * nothing is saved.
     */
    public final synchronized void attachText(String id, String text) throws JSONException { String current = store.loadSnapshot("number-statistics-android-native-share-inbox"); JSONObject state = parseInboxState(current); JSONArray items = state.getJSONArray("items"); for (int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i); if(item.getString("id").equals(id) && !item.has("text")){ item.put("text",text); item.remove("failure"); store.saveSnapshot("number-statistics-android-native-share-inbox",current,state.toString()); return; }} }
    /**
     * Only items without text take a failure, so delivered text is never marked failed; the item
     * stays pending.
     */
    public final synchronized void markFailed(String id, String reason) throws JSONException { String current = store.loadSnapshot("number-statistics-android-native-share-inbox"); JSONObject state = parseInboxState(current); JSONArray items = state.getJSONArray("items"); for (int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i); if(item.getString("id").equals(id) && !item.has("text")){ item.put("failure", reason == null ? "分享读取未完成" : reason); store.saveSnapshot("number-statistics-android-native-share-inbox",current,state.toString()); return; }} }
    /**
     * Ids must be 1 to 128 letters, digits or ._:- characters. An id already acked or pending is
     * ignored, so a redelivered intent is not queued twice; a fifth pending share is refused.
     */
    public final synchronized void receiveShare(String id, Intent intent) throws JSONException { if (id == null || !id.matches("[A-Za-z0-9._:-]{1,128}")) throw new IllegalArgumentException("share-id-invalid"); String current = store.loadSnapshot("number-statistics-android-native-share-inbox"); JSONObject state = parseInboxState(current); JSONArray acked = state.getJSONArray("acked"); for (int i=0;i<acked.length();i++) if (acked.getString(i).equals(id)) return; JSONArray existing = state.getJSONArray("items"); for (int i=0;i<existing.length();i++) if (existing.getJSONObject(i).getString("id").equals(id)) return; JSONArray items = state.getJSONArray("items"); if (items.length() >= 4) throw new ShareImportException("待接收分享过多"); items.put(new JSONObject().put("id", id).put("parts", extractParts(intent))); store.saveSnapshot("number-statistics-android-native-share-inbox", current, state.toString()); }
    /**
     * Order of parts: text extras (an EXTRA_PROCESS_TEXT identical to EXTRA_TEXT kept once),
     * EXTRA_STREAM uris, then clip items. Each uri is kept once and carries the intent's type as
     * mime.
     */
    public static JSONArray extractParts(Intent intent) throws JSONException { JSONArray parts = new JSONArray(); HashSet<Uri> uris = new HashSet<>(); java.util.ArrayList<String> extractedTexts = new java.util.ArrayList<>(); for (String key: new String[]{Intent.EXTRA_TEXT, Intent.EXTRA_PROCESS_TEXT}) { Object text = intent.getExtras() == null ? null : intent.getExtras().get(key); String value = text instanceof CharSequence && !text.toString().isEmpty() ? text.toString() : null; if (value != null && !extractedTexts.contains(value)) { extractedTexts.add(value); addText(parts, value); } }
        Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM); addUris(parts, stream, intent.getType(), uris);
        ClipData clip = intent.getClipData(); java.util.ArrayList<String> clipTexts = new java.util.ArrayList<>(); if (clip != null) for (int i=0;i<clip.getItemCount();i++){ ClipData.Item item=clip.getItemAt(i); CharSequence text=item.getText(); if(text==null&&item.getHtmlText()!=null)text=Html.fromHtml(item.getHtmlText(),0); String value=text!=null&&!text.toString().isEmpty()?text.toString():null; if(value!=null)clipTexts.add(value); }
        // If the clip texts joined by newlines equal one extra or all extras joined, no clip text
        // is added. Otherwise each clip text equal to an extra uses up one copy: extras ["a"] and
        // clip ["a","a"] add only the second "a".
        String merged = String.join("\n", clipTexts); boolean aliasExtras = !extractedTexts.isEmpty() && !clipTexts.isEmpty() && (extractedTexts.contains(merged) || String.join("\n", extractedTexts).equals(merged)); java.util.ArrayList<String> extrasForDedup = new java.util.ArrayList<>(extractedTexts);
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { ClipData.Item item = clip.getItemAt(i); CharSequence text = item.getText(); if (text == null && item.getHtmlText() != null) text = Html.fromHtml(item.getHtmlText(), 0); String value = text != null && !text.toString().isEmpty() ? text.toString() : null; if (value != null && !aliasExtras && !extrasForDedup.remove(value)) addText(parts, value); addUris(parts, item.getUri(), intent.getType(), uris); }
        if (parts.toString().getBytes(StandardCharsets.UTF_8).length > 8000000) throw new ShareImportException("分享请求超出读取上限"); return parts; }
    /**
     * Recurses into collections and arrays; non-Uri values are skipped and a null mime is stored
     * as empty.
     */
    public static void addUris(JSONArray parts, Object value, String mime, HashSet<Uri> seen) throws JSONException { if (value instanceof java.util.Collection<?>) { for (Object item: (java.util.Collection<?>) value) { addUris(parts, item, mime, seen); } } else if (value instanceof Object[]) { for (Object item: (Object[]) value) { addUris(parts, item, mime, seen); } } else if (value instanceof Uri && seen.add((Uri) value)) parts.put(new JSONObject().put("uri", value.toString()).put("mime", mime == null ? "" : mime)); }
    public static void addText(JSONArray parts, String text) throws JSONException { if (!text.isEmpty()) parts.put(new JSONObject().put("text", text)); }
    public final String readParts(JSONObject request) throws Exception { android.content.Context context=appContext; LicenseManager.getInstance(context).requireActive(); boolean file=false; for(int i=0;i<request.getJSONArray("parts").length();i++) if(!request.getJSONArray("parts").getJSONObject(i).has("text")) file=true; if(!file) return readShareText(context,request);
        // Refuses the main looper because this path blocks. The result file is capped at 2,000,000
        // bytes by length and again while streaming, decoded as UTF-8, and both temp files are
        // deleted in finally.
        if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper()) throw new IllegalStateException("分享读取必须在工作线程执行"); File req=File.createTempFile("share-read-",".request",context.getCacheDir()),res=null; try{res=File.createTempFile("share-read-",".result",context.getCacheDir()); byte[] b=request.toString().getBytes(StandardCharsets.UTF_8); if(b.length>8016384)throw new ShareImportException("分享请求过大"); try(OutputStream out=new FileOutputStream(req)){out.write(b);} ShareFiles.readViaService(context,req,res); LicenseManager.getInstance(context).requireActive(); if(res.length()>2000000)throw new ShareImportException("分享文本超出读取上限"); try(java.io.InputStream in=new FileInputStream(res)){java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();byte[]buffer=new byte[4096];int read; while((read=in.read(buffer))!=-1){if(out.size()+read>2000000)throw new ShareImportException("分享文本超出读取上限");out.write(buffer,0,read);} return new String(out.toByteArray(),StandardCharsets.UTF_8);}}finally{req.delete();if(res!=null)res.delete();} }
    /**
     * Unsynchronized: callers hold the inbox monitor, as ack and ShareDialogListener do. Unless
     * failed is true, an item without text throws. An unknown id saves nothing. Only the 16 newest
     * acked ids are kept, so an older id would be accepted again by receiveShare.
     */
    public final void moveToAcked(String id, boolean failed) throws JSONException { String current=store.loadSnapshot("number-statistics-android-native-share-inbox"); JSONObject state=parseInboxState(current); JSONArray items=state.getJSONArray("items"); JSONArray retained=new JSONArray(); boolean found=false; for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i); if(item.getString("id").equals(id)){ if(!item.has("text")&&!failed) throw new IllegalStateException("share-not-delivered"); found=true;} else retained.put(item);} if(!found) return; JSONArray acked=state.getJSONArray("acked"); acked.put(id); while(acked.length()>16)acked.remove(0); state.put("items",retained); store.saveSnapshot("number-statistics-android-native-share-inbox",current,state.toString()); }
    public final synchronized void ack(String id) throws JSONException { moveToAcked(id, false); }
    /**
     * Returns freshly parsed copies; editing them does not change the stored inbox.
     */
    public final synchronized java.util.ArrayList<JSONObject> getItems() throws JSONException { JSONArray items = parseInboxState(store.loadSnapshot("number-statistics-android-native-share-inbox")).getJSONArray("items"); java.util.ArrayList<JSONObject> result = new java.util.ArrayList<>(); for (int i = 0; i < items.length(); i++) result.add(items.getJSONObject(i)); return result; }
}
