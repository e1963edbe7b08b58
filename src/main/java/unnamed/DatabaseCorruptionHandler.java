/*
 * Replaces SQLite's default corruption handling, which deletes the database, with an exception, so
 * the damaged file stays in place. Kind 0 throws SQLiteException for authorization data, and any
 * other kind throws IllegalStateException.
 */
package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class DatabaseCorruptionHandler implements DatabaseErrorHandler {
    public final int kind;

    public DatabaseCorruptionHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCorruption(SQLiteDatabase database) {
        switch (this.kind) {
            case 0:
                throw new SQLiteException("Authorization metadata corrupted; preserve file");
            default:
                throw new IllegalStateException("storage-database-corrupt: 数据库损坏，原文件已保留，禁止自动重建");
        }
    }
}
