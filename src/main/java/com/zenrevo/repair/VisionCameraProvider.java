/*
 * A read-only content provider that serves JPEG captures from the cache subdirectory
 * "vision-camera". Insert, update and delete throw UnsupportedOperationException, and query
 * returns null. openFile is the only way to reach a file.
 */
package com.zenrevo.repair;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class VisionCameraProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only one path segment shaped like "capture-ab12-3.jpg" is accepted. "/x/capture-a.jpg",
        // "capture_a.jpg" and "capture-a.png" all fail.
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("capture-[A-Za-z0-9-]+\\.jpg"))
            throw new FileNotFoundException();
        File base = new File(getContext().getCacheDir(), "vision-camera");
        File file = new File(base, name);
        try {
            // The canonical parent must equal the canonical base directory, and the target must be
            // an existing regular file. Any IOException while resolving paths is reported as
            // FileNotFoundException.
            if (!file.getCanonicalFile().getParentFile().equals(base.getCanonicalFile()) || !file.isFile())
                throw new FileNotFoundException();
        } catch (IOException e) { throw new FileNotFoundException(); }
        // The caller's mode string is passed to parseMode as given.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
