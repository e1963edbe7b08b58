/*
 * Holds one draw request's output descriptor, reply messenger and task; cancelled is volatile so a
 * cancel made on another thread is seen.
 */
package unnamed;

import android.os.Messenger;
import android.os.ParcelFileDescriptor;

public final class DrawSession {
    public final ParcelFileDescriptor output; public TaskRunnable task; public final Messenger messenger; public volatile boolean cancelled;
    public DrawSession(ParcelFileDescriptor output, Messenger reply) { this.output = output; messenger = reply; }
}
