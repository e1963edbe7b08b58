/*
 * Gets shared text from an Intent's extras. EXTRA_TEXT wins and EXTRA_HTML_TEXT is only tried when
 * it yields nothing; null means no usable text.
 */
package com.zenrevo.repair;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public final class ShareText {
    private ShareText() {}

    public static String collect(Intent intent) {
        if (intent == null) return null;
        Bundle extras = intent.getExtras();
        if (extras == null) return null;
        String text = normalize(extras.get(Intent.EXTRA_TEXT));
        return text != null ? text : normalize(extras.get(Intent.EXTRA_HTML_TEXT));
    }

    /**
     * A single CharSequence, a CharSequence array or a List is accepted, and anything else gives
     * null. List items are joined with newlines, skipping empty or non-text items. Example: ["a",
     * "", 5, "b"] gives "a\nb".
     */
    static String normalize(Object value) {
        if (value instanceof CharSequence) return ((CharSequence) value).length() == 0 ? null : value.toString();
        if (value instanceof CharSequence[]) value = java.util.Arrays.asList((CharSequence[]) value);
        if (!(value instanceof List)) return null;
        StringBuilder builder = new StringBuilder();
        for (Object item : ((List<?>) value)) {
            if (!(item instanceof CharSequence) || ((CharSequence) item).length() == 0) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append((CharSequence) item);
        }
        return builder.length() == 0 ? null : builder.toString();
    }
}
