package com.zenrevo.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.quaretor.app.MainActivity;
import com.zenrevo.app.Behind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class VisionTest {
    private MainActivity activity;
    private VisionBridge vision;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        activity = Behind.startWorkspace();
        vision = (VisionBridge) shadowOf(activity.webView).getJavascriptInterface("ZenrevoVision");
        resolver = activity.getContentResolver();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private void onWorker(Runnable call) throws Exception {
        Behind.onWorker(() -> { call.run(); return null; });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent choose(String source, String id, int request) throws Exception {
        onWorker(() -> vision.choose(source, id));
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /** Delivers the result and waits for the background read to answer the page. */
    private String answer(Intent started, int result, Intent data, String id) throws Exception {
        shadowOf(activity).receiveResult(started, result, data);
        String prefix = "window.__zenrevoVisionApply(\"" + id + "\",";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = Behind.lastScript(activity);
            if (script != null && script.startsWith(prefix)) return script.substring(prefix.length());
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    private File[] captures() {
        return new File(activity.getCacheDir(), "vision-camera").listFiles();
    }

    @Test
    public void cameraCaptureIsReadAndAnswered() throws Exception {
        Intent capture = choose("camera", "c1", ImageRecognition.CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(out.toString().matches("content://com\\.zenrevo\\.app\\.vision/capture-[A-Za-z0-9-]+\\.jpg"));
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals(out, capture.getClipData().getItemAt(0).getUri());
        try (OutputStream stream = resolver.openOutputStream(out)) {
            stream.write(jpeg());
        }
        assertEquals("\"\")", answer(capture, Activity.RESULT_OK, null, "c1"));
        assertEquals(0, captures().length);
    }

    @Test
    public void albumPickIsReadAndAnswered() throws Exception {
        Intent pick = choose("album", "a1", ImageRecognition.ALBUM);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A line of digits and Chinese characters, large and black on white.
        Bitmap bitmap = Bitmap.createBitmap(720, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(72);
        canvas.drawText("第 20481 期开奖", 30, 100, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        AtomicInteger opened = new AtomicInteger();
        shadowOf(resolver).registerInputStreamSupplier(picked, () -> {
            opened.incrementAndGet();
            return new ByteArrayInputStream(out.toByteArray());
        });
        String text = answer(pick, Activity.RESULT_OK, new Intent().setData(picked), "a1").replace(" ", "");
        assertTrue(text, text.contains("20481") && text.contains("期开奖"));
        // Bounds first, then the sampled decode.
        assertEquals(2, opened.get());
    }

    @Test
    public void cancelsAnswerEmpty() throws Exception {
        assertEquals("\"\")", answer(choose("camera", "c2", ImageRecognition.CAMERA), Activity.RESULT_CANCELED, null, "c2"));
        assertEquals(0, captures().length);
        assertEquals("\"\")", answer(choose("album", "a2", ImageRecognition.ALBUM), Activity.RESULT_OK, new Intent(), "a2"));
    }

    @Test
    public void settingsTurnRecognitionOffAndOn() throws Exception {
        assertTrue(vision.enabled());
        onWorker(vision::settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("图片识别", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vision.enabled());
        onWorker(vision::settings);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vision.enabled());
    }

    @Test
    public void providerRefusesOtherPaths() throws Exception {
        File dir = new File(activity.getCacheDir(), "vision-camera");
        dir.mkdirs();
        for (String name : new String[]{"capture-a.jpg", "capture_a.jpg", "capture-a.png"})
            new File(dir, name).createNewFile();
        String base = "content://com.zenrevo.app.vision/";
        for (String path : new String[]{"x/capture-a.jpg", "capture_a.jpg", "capture-a.png", "capture-none.jpg"})
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + path)));
        resolver.openInputStream(Uri.parse(base + "capture-a.jpg")).close();
    }
}
