/*
 * Drives a share from the incoming intent to the page. Setup starts MainActivity, sends
 * page.ready, and routes bindService for ShareReadService through a counting Messenger that
 * switches the process id while a request is handled. `share` passes intents through ShareProxy to
 * the running activity. `await` pumps the main looper until a check yields a value. The tests
 * check that text skips the service, files are merged by it, and binary files raise a retry/ignore
 * dialog. They also check that a fifth pending share is refused.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obrera.gate.ShareProxy;
import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.ShareReadService;
import com.zenrevo.app.Behind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Fake pids: the test runs as APP_PID and switches to SERVICE_PID only while a request is
     * forwarded to the service.
     */
    static final int APP_PID = 1001, SERVICE_PID = 1002;
    /**
     * Counts each request routed to the service. Text shares expect none, and each file import
     * attempt adds one.
     */
    final AtomicInteger serviceRequests = new AtomicInteger();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        Behind.seedLicense();
        ShadowProcess.setPid(APP_PID);
        // setup() takes the activity through create, start and resume, so later intents reach it
        // via newIntent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Behind.request(activity, "{\"action\":\"page.ready\"}");
        // ShareReadService runs in ":share": each request it receives is handled under the service's pid.
        Application app = (Application) Behind.app();
        Intent intent = new Intent(app, ShareReadService.class);
        // Wraps the binder from a real ShareReadService instance, so messages go straight to its
        // handler.
        Messenger service = new Messenger(Robolectric.setupService(ShareReadService.class).onBind(intent));
        Handler main = new Handler(Looper.getMainLooper());
        Messenger process = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            serviceRequests.incrementAndGet();
            ShadowProcess.setPid(SERVICE_PID);
            // Sends a copy, because the message being dispatched is still in use by its looper and
            // can't be sent again.
            try { service.send(Message.obtain(message)); } catch (Exception e) { throw new IllegalStateException(e); }
            // Posting queues the reset after the message just sent, so it reads SERVICE_PID if
            // handled on the main looper.
            main.post(() -> ShadowProcess.setPid(APP_PID));
            return true;
        }));
        // Binding this intent yields the counting proxy's binder rather than the service's, so
        // every request passes the counter.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShareReadService.class), process.getBinder());
    }

    static Uri file(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://unnamed.share.test/" + name);
        shadowOf(Behind.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Shares through ShareProxy, which forwards to the running MainActivity. */
    void share(Intent send) {
        ShareProxy proxy = Robolectric.buildActivity(ShareProxy.class, send).create().get();
        Intent forwarded = shadowOf(proxy).getNextStartedActivity();
        // ShareProxy must forward to MainActivity; newIntent then hands the forwarded intent to
        // the running instance rather than a new one.
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        controller.newIntent(forwarded);
    }

    static <T> T await(Supplier<T> check) throws Exception {
        // Polls every 5 ms for at most 10 seconds of wall time. Each pass idles the main looper so
        // posted work and service replies run. It throws AssertionError if the check never returns
        // non-null.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) return value;
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the page is handed a share and checks the call names the pending item's id. */
    String accepted(String text) throws Exception {
        // Takes the id of the first stored item. With several items pending, the page is expected
        // to be given the earliest one.
        String script = await(() -> { String s = Behind.lastScript(activity); return s != null && s.contains("acceptSharedText") ? s : null; });
        String id = activity.shareStore.getItems().get(0).getString("id");
        // Text and id are each JSON-quoted, and the call uses optional chaining so it is harmless
        // if the page object is missing.
        assertEquals("globalThis.AndroidNativePlatform?.acceptSharedText(" + JSONObject.quote(text) + "," + JSONObject.quote(id) + ")", script);
        return id;
    }

    AlertDialog failureDialog(AlertDialog previous) throws Exception {
        // Requires a showing dialog other than `previous`, so a retry must show a fresh dialog
        // instead of reusing the old one.
        AlertDialog dialog = await(() -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != previous && d != null && d.isShowing() ? d : null; });
        assertEquals("本次分享未导入", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("分享文件包含二进制内容"));
        return dialog;
    }

    static Intent text(String value) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value);
    }

    @Test
    public void sharedTextReachesPageAndAckClearsIt() throws Exception {
        share(text("开奖 03,17,28"));
        String id = accepted("开奖 03,17,28");
        // Plain text is read in the app process, so the service is never contacted.
        assertEquals(0, serviceRequests.get());
        // Acknowledging with the accepted id returns ok true and removes the pending item.
        assertTrue(new JSONObject(Behind.request(activity, new JSONObject().put("action", "share.ack").put("id", id).toString())).getBoolean("ok"));
        assertTrue(activity.shareStore.getItems().isEmpty());
    }

    @Test
    public void twoFilesComeBackAsOneTextFromTheService() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("chat/messages.xml"));
            // The CDATA message carries <b> tags that must not reach the page. Both files are
            // merged into one newline-joined text, notes first, from a single service request.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><chat><msg><datadesc><![CDATA[<b>张三：买 3 注</b>]]></datadesc></msg>"
                    + "<msg><datadesc>李四：跟 2 注</datadesc></msg></chat>").getBytes(UTF_8));
        }
        ArrayList<Uri> files = new ArrayList<>();
        files.add(file("notes.txt", "本期备注".getBytes(UTF_8)));
        files.add(file("chat.zip", zip.toByteArray()));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        accepted("本期备注\n张三：买 3 注\n李四：跟 2 注");
        assertEquals(1, serviceRequests.get());
    }

    @Test
    public void binaryFileFailsThenRetryAndIgnore() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, file("blob.bin", new byte[]{0x42, 0, 1, 2, 0, 3})));
        AlertDialog first = failureDialog(null);
        assertEquals(1, serviceRequests.get());
        // Retrying sends a second request to the service, which fails again and shows a new
        // dialog.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重试
        AlertDialog second = failureDialog(first);
        assertEquals(2, serviceRequests.get());
        assertEquals("忽略本次", second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Ignoring discards the share; after idling, the pending store is empty.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.shareStore.getItems().isEmpty());
    }

    @Test
    public void fifthPendingShareIsRefused() throws Exception {
        // Four text shares stay pending because none is acknowledged.
        for (int i = 1; i <= 4; i++) share(text("第 " + i + " 条"));
        accepted("第 1 条");
        share(text("第 5 条"));
        assertEquals("待接收分享过多", ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.shareStore.getItems().size());
        // The store itself enforces the limit: receiveShare throws ShareImportException on the
        // fifth item, besides the toast shown on the intent path.
        assertThrows(ShareImportException.class, () -> activity.shareStore.receiveShare("direct-5", text("第 5 条")));
    }
}
