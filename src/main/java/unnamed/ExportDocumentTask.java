/*
 * Starts the system document picker to open a JSON file when content is null, or to create one
 * holding content. For export, content is first written to a temp file in no-backup storage and
 * only its name is kept. The pending fields on MainActivity record the callback id, file name,
 * request code and session for matching the activity result. If launching the picker fails, the
 * id, name and request code are cleared and the temp file is deleted.
 */
package unnamed;

import android.content.Intent;

import com.quaretor.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

// 调用系统文件管理器打开或保存文档
public final class ExportDocumentTask implements Callable {
    public final ActivityHolder host;
    public final String content;
    public final String callbackId;

    public ExportDocumentTask(ActivityHolder host, String content, String callbackId) {
        this.host = host;
        this.content = content;
        this.callbackId = callbackId;
    }

    @Override
    public final Object call() throws IOException {
        MainActivity mainActivity = host.activity;
        // Only one file operation may be pending. A paused activity or a non-null
        // pendingPricingFileId rejects the call before any file is written.
        if (!mainActivity.resumed || mainActivity.pendingPricingFileId != null) {
            throw new IllegalStateException("请先完成当前文件操作");
        }
        Intent intent = content == null
                ? new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE").setType("application/json")
                : new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE").setType("application/json")
                .putExtra("android.intent.extra.TITLE", "会算赔率配置.json");
        String name = null;
        if (content != null) {
            File exportFile = File.createTempFile("pricing-export-", ".tmp",
                    mainActivity.getNoBackupFilesDir());
            try (FileOutputStream fileOutputStream = new FileOutputStream(exportFile)) {
                fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
                // sync pushes the bytes to storage before the pending state is set and the picker
                // is launched.
                fileOutputStream.getFD().sync();
                name = exportFile.getName();
            } catch (Exception e) {
                // On a write failure the partly written temp file is removed and the error
                // rethrown, with no pending state set yet.
                exportFile.delete();
                throw e;
            }
        }
        // The pending fields are set before startActivityForResult, so they are already in place
        // when the result comes back.
        mainActivity.pendingPricingFileId = this.callbackId;
        mainActivity.pendingExportFile = name;
        // FILE_IMPORT marks open and FILE_EXPORT marks create, as the result handling expects.
        mainActivity.pendingRequestCode = content == null ? MainActivity.FILE_IMPORT : MainActivity.FILE_EXPORT;
        mainActivity.pendingRecovered = false;
        mainActivity.pendingSessionId = host.sessionId;
        try {
            mainActivity.startActivityForResult(intent, content == null ? MainActivity.FILE_IMPORT : MainActivity.FILE_EXPORT);
            return Boolean.TRUE;
        } catch (RuntimeException error) {
            // Rollback clears the id, file name and request code; pendingSessionId and
            // pendingRecovered keep the values just set.
            mainActivity.pendingPricingFileId = null;
            mainActivity.pendingExportFile = null;
            mainActivity.pendingRequestCode = 0;
            mainActivity.deleteExportFile(name);
            throw error;
        }
    }
}
