/*
 * Lets several producers race to deliver one string: only the first accept stores its value and
 * releases the latch, so a thread waiting on the latch then reads that result, and later values
 * are dropped.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class FirstResultConsumer implements Consumer<String> {
    public final AtomicBoolean finished;
    public final AtomicReference<String> result;
    public final CountDownLatch latch;
    public FirstResultConsumer(AtomicBoolean finished, AtomicReference<String> result, CountDownLatch latch) { this.finished = finished; this.result = result; this.latch = latch; }
    @Override public final void accept(String v) { if(finished.compareAndSet(false, true)){ result.set(v); latch.countDown(); } }
}
