/*
 * Keeps string snapshots per key in SQLite, split into numbered chunks of at most 16384 chars,
 * with one row per key holding the SHA-256 hex of the whole value. Each save or load checks the
 * license, validates the key, refuses to run while legacy data exists, and probes the database
 * file before the helper first opens it. Saves are compare-and-set: the caller passes the snapshot
 * it believes is stored, and a mismatch aborts the transaction. Unchanged chunks are not
 * rewritten. Loads rebuild the value and reject it unless the checksum matches. The open flag,
 * shared by the getters and close, limits file probing to times when no connection is open.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaretor.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;

public final class SnapshotStore extends SQLiteOpenHelper {
    /**
     * Byte count that String.getBytes gives an unpaired surrogate, so utf8Length agrees with the
     * encoder used by sha256Hex.
     */
    public static final int UTF8_SURROGATE_BYTES = "\ud800".getBytes(StandardCharsets.UTF_8).length;
    public static final DatabaseCorruptionHandler ERROR_HANDLER = new DatabaseCorruptionHandler(1);
    public final Context context;
    public boolean open;
    public SnapshotStore(MainActivity activity) {
        super(activity.getApplicationContext(), "android_native_snapshots.db", null,
                1, ERROR_HANDLER);
        context = activity.getApplicationContext();
    }
    @Override public final void onCreate(SQLiteDatabase database) { database.execSQL("CREATE TABLE snapshot_keys (k TEXT PRIMARY KEY NOT NULL, checksum TEXT NOT NULL)"); database.execSQL("CREATE TABLE snapshot_chunks (k TEXT NOT NULL, n INTEGER NOT NULL, v TEXT NOT NULL, PRIMARY KEY(k,n))"); }
    @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { throw new IllegalStateException("snapshot-version-unsupported"); }
    /**
     * A null nextSnapshot deletes the key. An empty string stores a key row with no chunks.
     */
    public final synchronized void saveSnapshot(String key, String currentSnapshot, String nextSnapshot) {
        LicenseManager.getInstance(context).requireActive();
        validateStorageKey(key);
        validateStorageValue(currentSnapshot);
        validateStorageValue(nextSnapshot);
        // Legacy data is checked before the database is opened, so a blocked install never creates
        // the snapshot file.
        checkLegacyData();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        RuntimeException failure = null;
        try {
            ArrayList<Boolean> chunkDuplicates = new ArrayList<>();
            // Fails unless the stored value equals currentSnapshot, or no key row exists and
            // currentSnapshot is null. Corrupt or oversized stored data throws from inside
            // compareSnapshot.
            if (!compareSnapshot(database, key, currentSnapshot, nextSnapshot, chunkDuplicates)) throw new IllegalStateException("storage-conflict");
            // Equal values, including both null, need no write, but the transaction is still
            // committed after a second license check.
            if (Objects.equals(currentSnapshot, nextSnapshot)) {
                LicenseManager.getInstance(context).requireActive();
                database.setTransactionSuccessful(); return;
            }
            if (nextSnapshot == null) {
                database.delete("snapshot_chunks", "k=?", new String[]{key});
                database.delete("snapshot_keys", "k=?", new String[]{key});
            } else {
                int index = 0;
                for (int offset = 0; offset < nextSnapshot.length();) {
                    int end = Math.min(offset + 16384, nextSnapshot.length());
                    // Steps back one char so a surrogate pair is never split. With 20000 chars and
                    // a high surrogate at index 16383, the chunks are 0..16383 and 16383..20000.
                    if (end < nextSnapshot.length() && Character.isHighSurrogate(nextSnapshot.charAt(end - 1))) end--;
                    String chunk = nextSnapshot.substring(offset, end);
                    // A chunk is skipped only if compareSnapshot found the stored chunk at this
                    // index identical. Indexes past the stored count are always written.
                    if (index >= chunkDuplicates.size() || !chunkDuplicates.get(index))
                        database.execSQL("INSERT OR REPLACE INTO snapshot_chunks (k,n,v) VALUES(?,?,?)",
                                new Object[]{key, index, chunk});
                    offset = end; index++;
                }
                // Removes trailing chunks left over from a longer previous value.
                database.delete("snapshot_chunks", "k=? AND n>=?", new String[]{key, Integer.toString(index)});
                database.delete("snapshot_keys", "k=?", new String[]{key});
                ContentValues values = new ContentValues();
                values.put("k", key); values.put("checksum", sha256Hex(nextSnapshot));
                database.insertOrThrow("snapshot_keys", null, values);
            }
            // The license is checked again before commit, so a throw here rolls back every write
            // above.
            LicenseManager.getInstance(context).requireActive();
            database.setTransactionSuccessful();
        } catch (RuntimeException error) {
            failure = error;
            throw error;
        } finally {
            try {
                database.endTransaction();
            } catch (RuntimeException endError) {
                // An endTransaction error is thrown only when nothing failed earlier. Otherwise it
                // is attached to the first failure, which then propagates.
                if (failure == null) throw endError;
                failure.addSuppressed(endError);
            }
        }
    }
    public final synchronized String loadSnapshot(String key) {
        LicenseManager.getInstance(context).requireActive();
        validateStorageKey(key); checkLegacyData();
        SQLiteDatabase database = getReadableDatabase();
        // A non-exclusive transaction lets the key row and its chunks be read as one consistent
        // view.
        database.beginTransactionNonExclusive();
        try {
            String value = readSnapshot(database, key);
            // The license check is repeated after the read, before the value is returned.
            LicenseManager.getInstance(context).requireActive();
            database.setTransactionSuccessful(); return value;
        } finally { database.endTransaction(); }
    }
    /**
     * Probes the file first, then sets open so later calls skip the probe until close clears it.
     */
    @Override public final synchronized SQLiteDatabase getReadableDatabase() { verifyDatabaseFile(); SQLiteDatabase database = super.getReadableDatabase(); open = true; return database; }
    @Override public final synchronized SQLiteDatabase getWritableDatabase() { verifyDatabaseFile(); SQLiteDatabase database = super.getWritableDatabase(); open = true; return database; }
    /**
     * A missing file returns early so SQLiteOpenHelper can create it through onCreate.
     */
    public final void verifyDatabaseFile() {
        if (!open) {
            File database = context.getDatabasePath("android_native_snapshots.db");
            if (!database.exists()) {
                return;
            }
            // Files under 100 bytes are refused because that is smaller than the SQLite file
            // header.
            if (!database.isFile() || database.length() < 100) throw new IllegalStateException("storage-database-unreadable: 原数据库为空或已截断，原文件已保留");
            try (SQLiteDatabase probe = SQLiteDatabase.openDatabase(database.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY, ERROR_HANDLER)) {
                checkIntegrity(probe);
                if (probe.getVersion() != 1)
                    throw new IllegalStateException("snapshot-version-unsupported");
                // LIMIT 0 queries fetch no rows but fail if either table or any expected column is
                // missing.
                try (Cursor keysCursor = probe.rawQuery("SELECT k, checksum FROM snapshot_keys LIMIT 0", null);
                     Cursor chunksCursor = probe.rawQuery("SELECT k, n, v FROM snapshot_chunks LIMIT 0", null)) {
                    keysCursor.getCount(); chunksCursor.getCount();
                }
            } catch (RuntimeException exception) {
                throw new IllegalStateException("storage-database-unreadable: 原数据库无法安全打开，原文件已保留", exception);
            }
        }
    }
    @Override public final synchronized void close() { super.close(); open = false; }
    public static void validateStorageKey(String key) {
        // A key passes only with the prefix, at most 160 chars, and either the charset
        // [a-zA-Z0-9._-] or this exact backup key, which contains a colon. A null key throws from
        // startsWith.
        if (!key.startsWith("number-statistics-android-") || key.length() > 160
                || !key.matches("[a-zA-Z0-9._-]+") && !key.equals("number-statistics-android-independent-domain:upgrade-backup")) {
            throw new IllegalArgumentException("storage-key-denied");
        }
    }
    public static void validateStorageValue(String value) {
        // 33554432 is 32 MiB. The char length is checked first as a cheap bound before the UTF-8
        // count.
        if (value != null && (value.length() > 33554432 || utf8Length(value) > 33554432L)) {
            throw new IllegalArgumentException("storage-value-too-large");
        }
    }
    /**
     * Walks the stored chunks once to check them against both snapshots. It returns whether
     * currentSnapshot equals the stored value. For each stored index, it also records in
     * chunkDuplicates whether the candidate's chunk at that index, split by the same rule as
     * saveSnapshot, is identical.
     */
    public static boolean compareSnapshot(SQLiteDatabase database, String key, String currentSnapshot, String candidateSnapshot,
                                          ArrayList<Boolean> chunkDuplicates) {
        String expectedChecksum;
        try (Cursor keyCursor = database.rawQuery("SELECT checksum FROM snapshot_keys WHERE k=?", new String[]{key})) {
            if (!keyCursor.moveToFirst()) return currentSnapshot == null;
            expectedChecksum = keyCursor.getString(0);
        }
        Sha256Writer digest = new Sha256Writer(); int chunks = 0;
        boolean exists = currentSnapshot != null; int currentOffset = 0; int candidateOffset = 0;
        try (Cursor cursor = database.rawQuery("SELECT n, v FROM snapshot_chunks WHERE k=? ORDER BY n", new String[]{key})) {
            while (cursor.moveToNext()) {
                // Chunk numbers must run 0, 1, 2 with no gaps. Any gap or duplicate means
                // corruption.
                long index = cursor.getLong(0); if (index != chunks) throw new IllegalStateException("storage-snapshot-corrupt");
                String chunk = cursor.getString(1);
                if ((long) currentOffset + chunk.length() > 33554432L) throw new IllegalStateException("storage-value-too-large");
                digest.append(chunk);
                if (digest.byteCount > 33554432L) throw new IllegalStateException("storage-value-too-large");
                // exists stays true only while every stored chunk lines up with currentSnapshot at
                // the running offset.
                exists &= currentSnapshot != null && currentOffset <= currentSnapshot.length() - chunk.length()
                        && currentSnapshot.regionMatches(currentOffset, chunk, 0, chunk.length());
                currentOffset += chunk.length();
                int candidateEnd = candidateSnapshot == null ? 0 : Math.min(candidateOffset + 16384, candidateSnapshot.length());
                if (candidateSnapshot != null && candidateEnd < candidateSnapshot.length() && candidateEnd > candidateOffset
                        && Character.isHighSurrogate(candidateSnapshot.charAt(candidateEnd - 1))) candidateEnd--;
                // Both length and content must match, so a candidate that splits differently is
                // treated as changed.
                chunkDuplicates.add(candidateSnapshot != null && candidateEnd - candidateOffset == chunk.length()
                        && candidateSnapshot.regionMatches(candidateOffset, chunk, 0, chunk.length()));
                candidateOffset = candidateEnd;
                chunks++;
            }
        }
        // Flush any buffered character before finishing the digest.
        char pending = digest.pendingChar;
        if (pending != '\0') {
            digest.update(String.valueOf(pending));
            digest.pendingChar = '\0';
        }
        byte[] bytes = digest.messageDigest.digest();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            out[i * 2] = "0123456789abcdef".charAt(b >>> 4);
            out[i * 2 + 1] = "0123456789abcdef".charAt(b & 15);
        }
        String actualChecksum = new String(out);
        if (digest.byteCount > 33554432L) throw new IllegalStateException("storage-value-too-large");
        // The checksum covers the stored chunks, not either argument, so corruption is detected
        // even when the comparison fails.
        if (!actualChecksum.equals(expectedChecksum)) throw new IllegalStateException("storage-snapshot-corrupt");
        // Also requires currentSnapshot to end where the stored chunks end, so a longer current
        // value with a matching prefix is a mismatch.
        return exists && currentOffset == currentSnapshot.length();
    }
    /**
     * Returns null when the key has no row. Otherwise it concatenates the chunks in order and
     * accepts the result only if its SHA-256 matches the stored checksum.
     */
    public static String readSnapshot(SQLiteDatabase database, String key) {
        String expectedChecksum;
        try (Cursor keyCursor = database.rawQuery("SELECT checksum FROM snapshot_keys WHERE k=?", new String[]{key})) {
            if (!keyCursor.moveToFirst()) return null;
            expectedChecksum = keyCursor.getString(0);
        }
        StringBuilder builder = new StringBuilder();
        int chunks = 0;
        long utf8Bytes = 0;
        try (Cursor cursor = database.rawQuery("SELECT n, v FROM snapshot_chunks WHERE k=? ORDER BY n", new String[]{key})) {
            while (cursor.moveToNext()) {
                long index = cursor.getLong(0); if (index != chunks) throw new IllegalStateException("storage-snapshot-corrupt");
                // The running UTF-8 total stops reading as soon as the value passes 32 MiB,
                // without building the rest.
                String chunk = cursor.getString(1); utf8Bytes += utf8Length(chunk);
                if (utf8Bytes > 33554432L)
                    throw new IllegalStateException("storage-value-too-large");
                builder.append(chunk); chunks++;
            }
        }
        String value = builder.toString(); if (!sha256Hex(value).equals(expectedChecksum)) throw new IllegalStateException("storage-snapshot-corrupt");
        return value;
    }
    public static void checkIntegrity(SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery("PRAGMA quick_check", null)) {
            // A healthy database yields exactly one row, "ok". An empty result, any other text or
            // extra rows all throw.
            if (!cursor.moveToFirst() || !"ok".equals(cursor.getString(0)) || cursor.moveToNext()) throw new IllegalStateException("storage-database-corrupt: 数据库校验失败，原文件已保留");
        }
    }
    /**
     * Starts at one byte per char and adds the extra bytes: +1 up to U+07FF and +2 for other BMP
     * chars. A valid pair adds +2 and skips its low half, giving 4. For example, "é😀" gives 3 + 1
     * + 2 = 6.
     */
    public static long utf8Length(String value) {
        long count = value.length();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character > 0x7f) {
                count += character <= 0x7ff ? 1 : Character.isHighSurrogate(character) && index + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(index + 1)) ? 2
                        : Character.isSurrogate(character) ? UTF8_SURROGATE_BYTES - 1L : 2;
                if (character > 0x7ff && Character.isHighSurrogate(character) && index + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(index + 1))) index++;
            }
        }
        return count;
    }

    /**
     * Gives 64 lowercase hex chars of the SHA-256 of the value's UTF-8 bytes.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                out[i * 2] = "0123456789abcdef".charAt(b >>> 4);
                out[i * 2 + 1] = "0123456789abcdef".charAt(b & 15);
            }
            return new String(out);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public final void checkLegacyData() {
        // Any entry in this preferences file blocks all storage, whatever its content.
        if (!context.getSharedPreferences("number_statistics_v1", Context.MODE_PRIVATE).getAll().isEmpty())
            throw new IllegalStateException(
                    "legacy-data-blocked: 检测到旧版偏好存储业务数据，原内容已完整保留；需明确迁移方案后才能切换");
        File database = context.getDatabasePath("number_statistics_android.db");
        if (!database.exists()) return;
        if (!database.isFile() || database.length() < 100) throw new IllegalStateException("storage-database-unreadable: 原数据库为空或已截断，原文件已保留");
        try (SQLiteDatabase legacy = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY, ERROR_HANDLER)) {
            // Lists user tables only, leaving out SQLite's own tables and android_metadata.
            try (Cursor tables = legacy.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)) {
                checkIntegrity(legacy);
                while (tables.moveToNext()) {
                    // Doubled quotes keep any table name intact inside the quoted identifier.
                    String table = tables.getString(0).replace("\"", "\"\"");
                    try (Cursor rows = legacy.rawQuery("SELECT 1 FROM \"" + table + "\" LIMIT 1", null)) {
                        // One row in any user table is enough to block. Empty tables are allowed.
                        if (rows.moveToFirst()) throw new IllegalStateException(
                                "legacy-data-blocked: 检测到旧版业务数据，原库已完整保留；需明确迁移方案后才能切换");
                    }
                }
            }
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IllegalStateException("legacy-data-unreadable: 旧库无法安全检查，原库未修改", exception);
        }
    }
}
