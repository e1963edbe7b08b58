package unnamed;

import java.util.concurrent.ThreadFactory;

// 分享读取服务唯一的工作线程
public final class ShareReadThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "share-read");
    }
}
