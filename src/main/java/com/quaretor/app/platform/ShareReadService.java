/*
 * A bound service that exposes a Messenger handled on the main looper, keeps a single-thread
 * worker executor and keeps a cleanup task that can be posted to the main handler. onDestroy
 * removes that cleanup task, stops the worker and kills the process only when both flags are set.
 * sendStatus sends a status reply with what = 1 to a requester's Messenger.
 */
package com.quaretor.app.platform;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.MessageDispatcher;
import unnamed.RunnableDispatcher;
import unnamed.ShareReadThreadFactory;

public class ShareReadService extends Service {
    public final android.os.Handler mainHandler = new android.os.Handler(
            android.os.Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor(
            new ShareReadThreadFactory());
    public final RunnableDispatcher cleanupTask =
            new RunnableDispatcher(this, 5);
    /**
     * The process is killed on destroy only when this flag and restartEnabled are both true.
     */
    public boolean killEnabled;
    public boolean restartEnabled;

    public final Messenger messenger = new Messenger(new android.os.Handler(
            android.os.Looper.getMainLooper(), new MessageDispatcher(this, 3)));
    @Override
    public final IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(cleanupTask);
        // shutdownNow interrupts a running task and drops any queued tasks, so no work continues
        // after the service is gone.
        worker.shutdownNow();
        if (killEnabled && restartEnabled) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    public static void sendStatus(Messenger reply, String error) {
        if (reply == null) return;
        var result = Message.obtain();
        result.what = 1;
        var data = new android.os.Bundle();
        // "ok" is false exactly when an error string is present, and a null reply Messenger means
        // nothing is sent.
        data.putBoolean("ok", error == null);
        if (error != null) {
            // Error text is capped at 512 characters.
            data.putString("error", error.substring(0, Math.min(error.length(), 512)));
        }
        result.setData(data);
        try { reply.send(result); } catch (RemoteException ignored) {}
    }
}
