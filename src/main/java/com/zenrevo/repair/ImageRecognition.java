/*
 * Reads text from a photo or a picked image for the page. choose starts the camera (writing a
 * capture file served by VisionCameraProvider) or the system picker; result decodes the image off
 * the UI thread, runs the text recognizer and answers on the UI thread. A cancel or any failure
 * answers "". Everything but the decoding runs on the UI thread.
 */
package com.zenrevo.repair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenrevo.ocr.TextRecognizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.Consumer;

public final class ImageRecognition {
    /**
     * Request codes for startActivityForResult; result drops any other code, so these must stay
     * distinct from other requests the activity starts.
     */
    public static final int CAMERA = 6301;
    public static final int ALBUM = 6302;
    /**
     * Pixel limit for the longer side of a decoded bitmap; decode picks the sample size from it.
     */
    public static final int MAX_SIDE = 2048;
    public final Activity activity;
    /**
     * Callback of the one open request, or null when there is none. It is cleared before it is
     * called, so each callback is answered at most once.
     */
    public Consumer<String> pending;
    /**
     * Output file of an open camera request; album requests leave it null.
     */
    public File capture;

    public ImageRecognition(Activity activity) {
        this.activity = activity;
    }

    public void settings() {
        // The enabled flag defaults to true when it was never written; both buttons store it with
        // apply, which writes asynchronously.
        SharedPreferences prefs = activity.getSharedPreferences("personal-image-recognition", Activity.MODE_PRIVATE);
        new AlertDialog.Builder(activity)
            .setTitle("图片识别")
            .setMessage(prefs.getBoolean("enabled", true) ? "图片识别已开启，可拍照或从相册选图识别文字。" : "图片识别已关闭。")
            .setPositiveButton("开启", (dialog, which) -> prefs.edit().putBoolean("enabled", true).apply())
            .setNegativeButton("关闭", (dialog, which) -> prefs.edit().putBoolean("enabled", false).apply())
            .show();
    }

    public void choose(String source, Consumer<String> callback) {
        // A request still pending is answered "" so the page never waits on a lost one.
        cancel();
        Intent intent;
        int request;
        try {
            if ("camera".equals(source)) {
                File dir = new File(activity.getCacheDir(), "vision-camera");
                // The UUID without dashes gives a 32-character hex name, so each capture gets its
                // own file.
                capture = new File(dir, "capture-" + UUID.randomUUID().toString().replace("-", "") + ".jpg");
                // && binds tighter than ||, so this throws when the folder is missing and cannot
                // be made, or when the file cannot be created fresh.
                if (!dir.isDirectory() && !dir.mkdirs() || !capture.createNewFile()) throw new IOException();
                Uri uri = captureUri(capture);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The grant reaches the camera app only through ClipData.
                intent.setClipData(ClipData.newRawUri("", uri));
                request = CAMERA;
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                request = ALBUM;
            }
            // Stored before the launch so that result finds it when the chosen activity returns.
            pending = callback;
            activity.startActivityForResult(intent, request);
        } catch (IOException | ActivityNotFoundException e) {
            // Setting pending first lets cancel answer the caller with "" and remove any capture
            // file just made.
            pending = callback;
            cancel();
        }
    }

    public void result(int request, int result, Intent data) {
        // Other request codes, or a result that arrives with no open request, are ignored.
        if (request != CAMERA && request != ALBUM || pending == null) return;
        File file = capture;
        // The camera returns no data URI, so its image is read back through the capture file's
        // content URI; album results use the picked URI.
        Uri uri = request == CAMERA
            ? file == null ? null : captureUri(file)
            : data == null ? null : data.getData();
        if (result != Activity.RESULT_OK || uri == null) {
            cancel();
            return;
        }
        // State is taken and cleared before the thread starts, so a new choose during decoding
        // does not answer this callback with "".
        Consumer<String> callback = pending;
        pending = null;
        capture = null;
        new Thread(() -> {
            String text = "";
            try {
                Bitmap bitmap = decode(uri);
                text = TextRecognizer.recognize(bitmap);
                bitmap.recycle();
            } catch (IOException | RuntimeException e) {
                // Unreadable images answer "".
            } finally {
                // Only camera requests have a file here; it is deleted whether recognition worked
                // or not.
                if (file != null) file.delete();
            }
            String value = text == null ? "" : text;
            activity.runOnUiThread(() -> callback.accept(value));
        }, "image-recognition").start();
    }

    private void cancel() {
        Consumer<String> callback = pending;
        pending = null;
        if (capture != null) capture.delete();
        capture = null;
        if (callback != null) callback.accept("");
    }

    private Uri captureUri(File file) {
        // Served by VisionCameraProvider.
        return Uri.parse("content://" + activity.getPackageName() + ".vision/" + file.getName());
    }

    private Bitmap decode(Uri uri) throws IOException {
        // Bounds first, then a power-of-two sample so the longer side stays within MAX_SIDE.
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // A failed bounds decode leaves width and height at -1, which the next line treats as not
        // an image.
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) throw new IOException("not an image");
        options.inJustDecodeBounds = false;
        // Each step doubles the sample and uses ceiling division: for a 5000-pixel side, 2 gives
        // 2500, still over 2048, so the loop ends at 4 with 1250.
        options.inSampleSize = 1;
        while ((side + options.inSampleSize - 1) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        // The first stream was used up by the bounds pass, so the URI is opened again.
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) throw new IOException("not an image");
            return bitmap;
        }
    }
}
