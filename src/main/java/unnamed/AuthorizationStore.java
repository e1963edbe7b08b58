/*
 * Keeps one authorization record in a SQLite database under the app's no-backup directory, and
 * lets a caller read, change and save it as one step. readAuthorization takes the process-wide
 * monitor and an exclusive file lock. It checks a marker in the lock file against whether the
 * database exists, opens or creates the database, seeds a default ActivationState on first use,
 * verifies the stored digest and decodes the state. It then runs the caller's AuthorizationTask on
 * that state and, if the task left it dirty, saves it through writeAuthorization inside the same
 * transaction. Any inconsistency raises IOException rather than rebuilding the data.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.MessageDigest;

public final class AuthorizationStore {
    /**
     * Shared by every instance, so threads of one process take turns. The file lock below covers
     * other processes, and Java refuses overlapping locks on one file from the same process.
     */
    public static final Object lock = new Object();
    public final File storageFile;

    public AuthorizationStore(Context context) { storageFile = new File(context.getNoBackupFilesDir(), "authorization-v1"); }

    /**
     * Must run inside the caller's transaction. With inserting true it adds row id 1 and expects
     * insertOrThrow to return row ID 1; otherwise it expects the update to touch exactly one row.
     * The digest is stored beside the payload so reads can detect a changed payload.
     */
    public static void writeAuthorization(SQLiteDatabase rawDatabase, ActivationState state, boolean inserting) throws IOException {
        byte[] encoded = state.encode();
        // 写入前确认载荷能被重新解码
        ActivationState.decode(encoded);
        ContentValues values = new ContentValues();
        values.put("payload", encoded);
        values.put("digest", LicenseCodec.digest(encoded));
        if (inserting) {
            values.put("id", 1);
            if (rawDatabase.insertOrThrow("authorization", null, values) != 1) {
                throw new IOException("Authorization insert failed");
            }
        } else if (rawDatabase.update("authorization", values, "id=1", null) != 1) {
            throw new IOException("Authorization update failed");
        }
    }

    public Object readAuthorization(AuthorizationTask operation) throws IOException, LicenseException {
        synchronized (lock) {
            if (!storageFile.isDirectory() && !storageFile.mkdirs()) throw new IOException("Authorization storage unavailable");
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(storageFile, "metadata.lock"), "rw");
                 FileLock fileLock = lockFile.getChannel().lock()) {
                if (!fileLock.isValid()) throw new IOException("Authorization lock unavailable");
                File databaseFile = new File(storageFile, "metadata.sqlite");
                // Checked before openDatabase, because CREATE_IF_NECESSARY would create the file
                // and hide whether this is a first run.
                boolean existing = databaseFile.exists();
                // An empty lock file with no database is a first run, so the marker is written and
                // synced before the database exists. An empty lock file with a database, or a
                // four-byte marker with no database, means setup was interrupted, and it is
                // refused instead of reinitialized.
                if (lockFile.length() == 0L) {
                    if (existing) throw new IOException("Authorization initialization marker missing");
                    lockFile.writeInt(0x48534131);
                    lockFile.getFD().sync();
                } else {
                    lockFile.seek(0L);
                    if (lockFile.length() != Integer.BYTES || lockFile.readInt() != 0x48534131 || !existing) {
                        throw new IOException("Authorization metadata missing or initialization incomplete");
                    }
                }
                try (SQLiteDatabase rawDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY, new DatabaseCorruptionHandler(0))) {
                    rawDatabase.execSQL("PRAGMA synchronous=FULL");
                    rawDatabase.beginTransaction();
                    try {
                        // Table creation and the default row share the transaction, so a failure
                        // before commit leaves no half-built schema.
                        if (!existing) {
                            rawDatabase.execSQL(
                                    "CREATE TABLE authorization (id INTEGER PRIMARY KEY CHECK(id=1)," +
                                            " payload BLOB NOT NULL, digest BLOB NOT NULL)");
                            rawDatabase.setVersion(1);
                            writeAuthorization(rawDatabase, new ActivationState(), true);
                        }
                        if (rawDatabase.getVersion() != 1) {
                            throw new IOException("Authorization metadata version mismatch");
                        }
                        ActivationState state;
                        try (Cursor cursor = rawDatabase.rawQuery(
                                "SELECT id,payload,digest FROM authorization", null)) {
                            if (!cursor.moveToFirst() || cursor.getLong(0) != 1) {
                                throw new IOException("Authorization record missing");
                            }
                            byte[] payload = cursor.getBlob(1);
                            byte[] digest = cursor.getBlob(2);
                            if (payload == null || digest == null
                                    || !MessageDigest.isEqual(
                                            LicenseCodec.digest(payload),
                                            digest)) {
                                throw new IOException("Authorization metadata digest mismatch");
                            }
                            state = ActivationState.decode(payload);
                            if (cursor.moveToNext()) {
                                throw new IOException("Authorization metadata ambiguous");
                            }
                        }
                        // The task runs while both locks and the transaction are held; it may
                        // change the state and set dirty to request a save.
                        Object result = operation.execute(state);
                        if (state.dirty) {
                            writeAuthorization(rawDatabase, state, false);
                        }
                        // Reached only when the task and any save succeed; on any exception,
                        // endTransaction rolls everything back.
                        rawDatabase.setTransactionSuccessful();
                        return result;
                    } finally {
                        if (rawDatabase.inTransaction()) {
                            rawDatabase.endTransaction();
                        }
                    }
                }
            }
        }
    }
}
