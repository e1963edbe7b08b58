package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class FirstResultConsumer implements Consumer<String> {
    public final AtomicBoolean flag;
    public final AtomicReference<String> result;
    public final CountDownLatch latch;
    public FirstResultConsumer(AtomicBoolean _flag, AtomicReference<String> r, CountDownLatch l) { flag = _flag; result = r; latch = l; }
    /**
     * Only the first value is kept. The result is set before the latch opens, so a waiting thread
     * sees it after await returns.
     */
    @Override public final void accept(String v) { if(flag.compareAndSet(false, true)){ result.set(v); latch.countDown(); } }
}
