package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 over a value fed in chunks. A trailing high surrogate waits in pendingChar, so a pair
 * split between chunks encodes as one character, as in SnapshotStore.sha256Hex.
 */
public final class Sha256Writer {
    public final MessageDigest messageDigest;
    public long byteCount;
    public char pendingChar;

    public Sha256Writer() {
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public final void append(String chunk) {
        if (pendingChar != '\0') {
            chunk = pendingChar + chunk;
            pendingChar = '\0';
        }
        int end = chunk.length();
        if (end > 0 && Character.isHighSurrogate(chunk.charAt(end - 1))) {
            pendingChar = chunk.charAt(--end);
        }
        update(chunk.substring(0, end));
    }

    public final void update(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        messageDigest.update(bytes);
        byteCount += bytes.length;
    }
}
