package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands both descriptors to the share reading service once bound. Every failure reaches the
 * consumer unless the call has already ended.
 */
public final class ShareReadConnection implements ServiceConnection {
    public final AtomicBoolean inactive;
    public final Messenger replies;
    public final ParcelFileDescriptor input;
    public final ParcelFileDescriptor output;
    public final FirstResultConsumer consumer;

    public ShareReadConnection(AtomicBoolean inactive, Messenger replies, ParcelFileDescriptor input,
                               ParcelFileDescriptor output, FirstResultConsumer consumer) {
        this.inactive = inactive;
        this.replies = replies;
        this.input = input;
        this.output = output;
        this.consumer = consumer;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        if (inactive.get()) return;
        try {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = android.os.Process.myPid();
            message.replyTo = replies;
            Bundle data = new Bundle();
            data.putParcelable("input", input);
            data.putParcelable("output", output);
            message.setData(data);
            new Messenger(binder).send(message);
        } catch (Exception exception) {
            fail();
        }
    }

    @Override public final void onServiceDisconnected(ComponentName name) { fail(); }
    @Override public final void onBindingDied(ComponentName name) { fail(); }
    @Override public final void onNullBinding(ComponentName name) { fail(); }

    public final void fail() {
        if (!inactive.get()) consumer.accept("分享读取进程不可用，原始分享已保留");
    }
}
