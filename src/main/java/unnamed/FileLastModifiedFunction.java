/*
 * Maps a file to File.lastModified, which is 0 when the file does not exist.
 */
package unnamed;

import java.io.File;
import java.util.function.ToLongFunction;

// 按文件修改时间排序
public final class FileLastModifiedFunction implements ToLongFunction<File> {
    @Override
    public final long applyAsLong(File file) {
        return file.lastModified();
    }
}
