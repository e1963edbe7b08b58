/*
 * A read-only content provider that serves cached PNG images under the authority packageName +
 * ".images". decodeDataUri turns a base64 PNG data URI into checked bytes, and saveImageToCache
 * requires an active license, prunes the cache while revoking read grants on pruned URIs, and
 * writes the bytes atomically under a random 32-hex-digit name. openFile, getType and query all
 * resolve URIs through getSharedImageFile, which checks the license again, demands the exact URI
 * shape and treats files older than a day as missing; insert, update and delete always throw.
 */
package com.quaretor.app.platform;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import unnamed.FileLastModifiedFunction;
import unnamed.LicenseManager;
import unnamed.ShareImageFileFilter;

public final class ImageShareProvider extends ContentProvider {
    /**
     * 20 << 20 is 20,971,520 bytes, the largest decoded image that is accepted.
     */
    static final int MAX_IMAGE_CACHE_BYTES = 20 << 20;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms, one day.
     */
    private static final long MAX_AGE_MILLIS = 24L * 60 * 60_000;
    private static final int MAX_FILE_COUNT = 8;
    public static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    public static byte[] decodeDataUri(String value) {
        var prefix = "data:image/png;base64,";
        // Checked before decoding: 20 MiB encodes to about 27,962,028 base64 characters, so
        // 30,000,020 characters (prefix included) leaves room for the largest valid image while
        // refusing much larger input early.
        if (!value.startsWith(prefix)
                || value.length() > 30000020) {
            throw new IllegalArgumentException("image-share-invalid");
        }
        byte[] bytes;
        // The basic decoder rejects line breaks and other characters outside the base64 alphabet;
        // the error is rethrown with the same message and the cause attached.
        try { bytes = Base64.getDecoder().decode(value.substring(prefix.length())); }
        catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("image-share-invalid", error);
        }
        // Only accept payloads that start with the PNG file signature.
        if (bytes.length < PNG_SIGNATURE.length || bytes.length > MAX_IMAGE_CACHE_BYTES ||
                !Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(bytes, PNG_SIGNATURE.length))) {
            throw new IllegalArgumentException("image-share-invalid");
        }
        return bytes;
    }

    /**
     * Static synchronization serializes pruning and writing for all callers in the process, so two
     * saves cannot prune or write the directory at once.
     */
    public static synchronized Uri saveImageToCache(
            Context context, byte[] image) throws IOException {
        LicenseManager.getInstance(context).requireActive();
        var directory = new File(context.getCacheDir(), "native-shared-images");
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new IOException("image-cache-unavailable");
        }

        var cachedImages = directory.listFiles(new ShareImageFileFilter());
        if (cachedImages != null) {
            // Sorted oldest first by modification time, so the lowest indices are the first to be
            // pruned.
            java.util.Arrays.sort(
                    cachedImages,
                    java.util.Comparator.comparingLong(new FileLastModifiedFunction()));
            for (var i = 0; i < cachedImages.length; ++i) {
                // With 10 cached files, indices 0 to 2 satisfy i <= 2 and are deleted, leaving 7
                // so the new file makes 8; with 7 or fewer, length - 8 is negative and no file is
                // pruned by count.
                var beyondFixedLimit = i <= cachedImages.length - MAX_FILE_COUNT;
                var expiredByTime =
                        System.currentTimeMillis() - cachedImages[i].lastModified() > MAX_AGE_MILLIS;
                if (!beyondFixedLimit && !expiredByTime) continue;
                var grantedUri = Uri.parse("content://" + context.getPackageName() +
                        ".images/" + cachedImages[i].getName());
                // The read grant on the URI is revoked before the file is deleted, and a failed
                // delete aborts the whole save.
                context.revokeUriPermission(grantedUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (!cachedImages[i].delete()) throw new IOException("image-cache-cleanup-failed");
            }
        }

        // A UUID string without dashes is 32 lowercase hex digits, which is exactly the name
        // pattern getSharedImageFile accepts.
        var identifier = UUID.randomUUID().toString().replace("-", "") + ".png";
        var atomicFile = new AtomicFile(new File(directory, identifier));
        var writer = atomicFile.startWrite();
        try {
            writer.write(image);
            // The license is checked again before commit; if it fails, failWrite discards the
            // partial file and the exception propagates.
            LicenseManager.getInstance(context).requireActive();
            atomicFile.finishWrite(writer);
        } catch (IOException | RuntimeException error) {
            atomicFile.failWrite(writer);
            throw error;
        }
        return Uri.parse("content://" + context.getPackageName() + ".images/" + identifier);
    }

    @Override
    public final boolean onCreate() { return true; }

    @Override
    public final ParcelFileDescriptor openFile(
            Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(
                getSharedImageFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        try {
            getSharedImageFile(uri);
            // Reports image/png only for a URI that currently resolves; denied or expired URIs get
            // null.
            return "image/png";
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArguments, String sortOrder) {
        try {
            var file = getSharedImageFile(uri);
            // With no projection, the cursor has the display name and size columns.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            var cursor = new MatrixCursor(projection);
            var row = cursor.newRow();
            for (var column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    // Every image is offered under the same fixed display name; unknown columns
                    // get null.
                    row.add("number-statistics-share.png");
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    row.add(null);
                }
            }
            return cursor;
        } catch (FileNotFoundException error) {
            // Denied, locked or expired URIs yield no cursor at all.
            return null;
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("read-only");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new SecurityException("read-only");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArguments) {
        throw new SecurityException("read-only");
    }

    public final File getSharedImageFile(Uri uri) throws FileNotFoundException {
        // The license is checked before the URI is even examined, so a lapsed license hides every
        // image.
        if (getContext() == null ||
                !LicenseManager.getInstance(getContext()).check().isActive()) {
            throw new FileNotFoundException("license-locked");
        }

        if (getContext() == null ||
                !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                !(getContext().getPackageName() + ".images").equals(uri.getAuthority()) ||
                uri.getQuery() != null ||
                uri.getFragment() != null ||
                uri.getEncodedPath() == null ||
                !uri.getEncodedPath().matches("/[0-9a-f]{32}\\.png")) {
            throw new FileNotFoundException("image-uri-denied");
        }

        var file = new File(new File(getContext().getCacheDir(), "native-shared-images"),
                uri.getLastPathSegment());
        // Expiry is enforced here as well, so a file older than a day that pruning has not yet
        // removed is still treated as missing.
        if (!file.isFile() ||
                System.currentTimeMillis() - file.lastModified() > MAX_AGE_MILLIS) {
            throw new FileNotFoundException("image-share-expired");
        }
        return file;
    }
}
