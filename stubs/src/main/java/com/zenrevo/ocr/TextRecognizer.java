/*
 * A stand-in for the outside on-device text-recognition engine, which no registry serves for
 * Android. It recognizes nothing and answers "".
 */
package com.zenrevo.ocr;

import android.graphics.Bitmap;

public final class TextRecognizer {
    private TextRecognizer() {}

    public static String recognize(Bitmap bitmap) {
        return "";
    }
}
