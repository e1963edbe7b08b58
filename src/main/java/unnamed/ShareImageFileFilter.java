package unnamed;

import java.io.File;
import java.io.FileFilter;

// 只选出分享图片缓存自己的文件
public final class ShareImageFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isFile() && file.getName().matches("[0-9a-f]{32}\\.png");
    }
}
