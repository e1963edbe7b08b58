/*
 * Reads shared content. readViaService passes input and output file descriptors to
 * ShareReadService in its own process, blocks up to 10 seconds for the outcome, and turns any
 * recorded error into ShareImportException. readShareContent reads at most 2,000,000 bytes and
 * reports common image formats as an image placeholder. Otherwise it decodes text strictly by its
 * byte order mark and rejects bytes that do not form valid text. toHex renders bytes as uppercase
 * hex.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.quaretor.app.MainActivity;
import com.quaretor.app.platform.ShareReadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ShareFiles {
    public static void prepare(MainActivity activity) {}
    /** 绑定分享读取服务，把输入与输出文件交给它，并最多等待 10 秒的结果。 */
    public static void readViaService(Context context, File input, File output) throws IOException, InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean inactive = new AtomicBoolean();
        AtomicReference<String> error = new AtomicReference<>();
        FirstResultConsumer consumer = new FirstResultConsumer(inactive, error, done);
        try (ParcelFileDescriptor inputFd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             ParcelFileDescriptor outputFd = ParcelFileDescriptor.open(output,
                     ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
            // The replies and the service connection callbacks run on the main looper, so calling
            // this method on the main thread would block their delivery until the wait times out.
            Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), new MessageDispatcher(consumer, 2)));
            ShareReadConnection connection = new ShareReadConnection(inactive, replies, inputFd, outputFd, consumer);
            boolean bound = context.bindService(new Intent(context, ShareReadService.class), connection, Context.BIND_AUTO_CREATE);
            try {
                if (!bound) throw new ShareImportException("分享读取进程未能启动");
                // A timeout goes through the same consumer as a service reply, so the error check
                // below covers both.
                if (!done.await(10_000, TimeUnit.MILLISECONDS)) consumer.accept("分享读取超时，请重试或忽略本次");
                if (error.get() != null) throw new ShareImportException(error.get());
            } finally {
                // Set in every outcome, before unbinding, for the connection and consumer that
                // share this flag.
                inactive.set(true);
                if (bound) context.unbindService(connection);
            }
        }
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte is masked to 0..255 and written high nibble first; for example, {0x0A, (byte)
     * 0xFF} gives "0AFF".
     */
    public static String toHex(byte[] value) { char[] chars = new char[value.length * 2]; for (int index = 0; index < value.length; index++) { int item = value[index] & 255; chars[index * 2] = HEX[item >>> 4]; chars[index * 2 + 1] = HEX[item & 15]; } return new String(chars); }
    public static StringFlagPair readShareContent(InputStream input) throws IOException {
        if (input == null) throw new ShareImportException("无法读取分享文件");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            // Asks for at most one byte past the 2,000,000 limit, so an oversize stream is caught
            // without reading all of it; with 1,999,000 bytes held, only 1,001 are requested.
            int requested = Math.min(chunk.length, 2_000_001 - output.size());
            int count = input.read(chunk, 0, requested);
            if (count == -1) break;
            // A read of zero bytes falls back to a single-byte read, so the loop always makes
            // progress or reaches the end of the stream.
            if (count == 0) {
                int value = input.read();
                if (value == -1) break;
                output.write(value);
            } else output.write(chunk, 0, count);
            if (output.size() > 2_000_000) throw new ShareImportException("分享文件超出读取上限，请拆分原文件后重试");
        }
        byte[] bytes = output.toByteArray();
        // Image signatures are checked before any decoding, so image data returns the placeholder
        // with the flag set.
        boolean png = bytes.length >= 8 && bytes[0] == (byte) 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47;
        boolean jpeg = bytes.length >= 3 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 && bytes[2] == (byte) 0xFF;
        boolean gif = bytes.length >= 6 && ("GIF87a".equals(new String(bytes, 0, 6, StandardCharsets.US_ASCII)) || "GIF89a".equals(new String(bytes, 0, 6, StandardCharsets.US_ASCII)));
        boolean webp = bytes.length >= 12 && "RIFF".equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII)) && "WEBP".equals(new String(bytes, 8, 4, StandardCharsets.US_ASCII));
        if (png || jpeg || gif || webp) return new StringFlagPair("[图片]", true);
        Charset charset = StandardCharsets.UTF_8;
        int offset = 0;
        // A byte order mark picks the charset and is skipped; without one, the bytes are read as
        // UTF-8 from the start.
        if (bytes.length >= 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE) {
            charset = StandardCharsets.UTF_16LE; offset = 2;
        } else if (bytes.length >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            charset = StandardCharsets.UTF_16BE; offset = 2;
        } else if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
            offset = 3;
        }
        String value;
        try {
            // REPORT makes invalid sequences throw instead of being replaced.
            value = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset)).toString();
        } catch (CharacterCodingException exception) {
            throw new ShareImportException("分享文件编码损坏或不明确，请使用 UTF-8 或带 BOM 的 UTF-16 文本", exception);
        }
        // Control characters other than tab, CR and LF are refused. For example, UTF-16LE text
        // without a mark, read as UTF-8, turns "A" (41 00) into 'A' followed by U+0000 and fails
        // here.
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isISOControl(current) && current != '\t' && current != '\r' && current != '\n') throw new ShareImportException("分享文件包含二进制内容或未声明的文本编码");
        }
        // Empty text, such as a file holding only a byte order mark, yields null.
        return new StringFlagPair(value.isEmpty() ? null : value, false);
    }
}
