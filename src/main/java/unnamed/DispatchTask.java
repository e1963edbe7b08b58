/*
 * Runs one of three jobs chosen by kind, with four untyped arguments whose meaning depends on the
 * kind. Kind 0 shows the deactivation confirmation dialog wired to DeactivateClickListener. Kind 1
 * answers a storage request: it checks the session, passes the request to the holder, tags the
 * reply with the reply id and posts a StorageReplyTask for the same session. Any other kind reads
 * a JSON share request from one pipe, writes the share text to another, and posts the outcome to
 * the service's main handler.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.ShareReadService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// 多用途任务：退激活确认框、存储请求应答、分享数据读取
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;

    /**
     * Arguments must be passed in the order and with the types the chosen kind casts them to; a
     * mismatch fails with ClassCastException inside run.
     */
    public DispatchTask(Object arg1, Object arg2, Object arg3, Object arg4, int kind) {
        this.kind = kind;
        this.arg1 = arg1; this.arg2 = arg2; this.arg3 = arg3; this.arg4 = arg4;
    }

    // 按 kind 执行对应任务，结果投递回主线程
    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 creates and shows a dialog, so it must run on a thread that can show UI. It
            // changes no license state until the positive button fires.
            case 0:
                final OfflineActivationView offlineActivationView = (OfflineActivationView) arg1;
                final MainActivity mainActivity = (MainActivity) arg2;
                LicenseManager licenseManager = (LicenseManager) arg3;
                MainActivityAction mainActivityAction = (MainActivityAction) arg4;
                new AlertDialog.Builder(mainActivity).setTitle("确认本机退激活？")
                        .setMessage("本机授权将停用，订单保留。复制回执办理换机。").setNegativeButton("取消", null)
                        .setPositiveButton("退激活", new DeactivateClickListener(offlineActivationView, licenseManager,
                                mainActivityAction, mainActivity)).show();
                return;
            case 1:
                ActivityHolder host = (ActivityHolder) arg1;
                String request = (String) arg2;
                String replyId = (String) arg3;
                String queuedId = (String) arg4;
                // Reading the session once keeps the check and the later post tied to the same
                // value.
                final long session = host.sessionId;
                final MainActivity activity = host.activity;
                String reply;
                try {
                    // If requireSession throws for the session, the request is not handled and the
                    // failure reply below is sent instead.
                    activity.requireSession(session);
                    // The handler's result is parsed as a JSON object and put overwrites any
                    // existing id key. Example: {"ok":true} with replyId "7" becomes
                    // {"ok":true,"id":"7"}.
                    reply = new JSONObject(host.handleRequest(request, true))
                            .put("id", replyId).toString();
                } catch (Exception ignored) {
                    // JSONObject.quote escapes the reply id, so an id of a"b is written as "a\"b"
                    // and the reply stays valid JSON.
                    reply = "{\"ok\":false,\"code\":\"storage-request-failed\",\"id\":" + JSONObject.quote(replyId) + "}";
                } finally {
                    // queuedId leaves queuedStorageIds on success and on failure alike, so the same id
                    // can be accepted again.
                    activity.queuedStorageIds.remove(queuedId);
                }
                // The reply is posted with the captured session, whether the request succeeded or
                // failed.
                activity.postIfSession(session, new StorageReplyTask(host, reply, 1));
                return;
            default:
                ShareReadService shareReadService = (ShareReadService) arg1;
                ParcelFileDescriptor requestInput = (ParcelFileDescriptor) arg2;
                ParcelFileDescriptor resultOutput = (ParcelFileDescriptor) arg3;
                Messenger messenger = (Messenger) arg4;
                // failure stays null on success and is handed to TaskRunnable kind 2 as the
                // outcome.
                String failure = null;
                // try-with-resources closes both pipe descriptors on every path, including when
                // reading or parsing throws.
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(requestInput);
                     OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(resultOutput)) {
                    // Activation is checked before reading and again before writing. If either
                    // check throws, its message becomes the failure and no text is written.
                    LicenseManager.getInstance(shareReadService).requireActive();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    while (true) {
                        int read = input.read(chunk);
                        if (read == -1) {
                            break;
                        }
                        // 限制请求体大小
                        if (buffer.size() + read > 8016384) {
                            throw new IOException("分享请求过大");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    // The whole body is decoded as UTF-8 and parsed as a single JSON object;
                    // malformed JSON throws and ends up as the failure message.
                    String text = ShareInbox.readShareText(shareReadService,
                            new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)));
                    LicenseManager.getInstance(shareReadService).requireActive();
                    // Output is written only after both activation checks and the parse have
                    // succeeded.
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // A null failure means success. Every failure reaches the messenger as a message,
                    // with a default when the exception has none.
                    failure = e.getMessage() == null ? "分享读取失败" : e.getMessage();
                }
                // The outcome is not sent here. TaskRunnable kind 2 receives the messenger and
                // failure on the service's main handler.
                shareReadService.mainHandler.post(new TaskRunnable(shareReadService, messenger, failure, 2));
                return;
        }
    }
}
