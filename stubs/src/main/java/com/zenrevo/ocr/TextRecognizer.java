/*
 * A stand-in for the outside on-device text-recognition engine, which no registry serves for
 * Android. It hands the work on to Debian's tesseract (tesseract-ocr, tesseract-ocr-chi-sim):
 * the bitmap is written as PNG to a temporary file, `tesseract <file> stdout -l chi_sim` reads
 * Chinese and digits from it, and its output, trimmed, is the answer. A failure to run answers "".
 */
package com.zenrevo.ocr;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognizer {
    private TextRecognizer() {}

    public static String recognize(Bitmap bitmap) {
        File file = null;
        try {
            file = File.createTempFile("recognize-", ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? text.trim() : "";
        } catch (IOException | InterruptedException e) {
            return "";
        } finally {
            if (file != null) file.delete();
        }
    }
}
