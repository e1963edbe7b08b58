/*
 * Scans request JSON by hand with one moving index. skipSpaces and tryConsume step over JSON
 * whitespace and single punctuation characters. readString checks one string literal and enforces
 * its length limits while scanning, keeping the decoded text only for names. action,
 * nonStorageField and the fields map are not filled in this class.
 */
package unnamed;

import java.util.LinkedHashMap;

// 逐字符读取原生请求的 JSON 文本
public final class RequestReader {
    public final String input;
    public final boolean requestLarge;
    /**
     * Position of the next unread char; each method only moves it forward.
     */
    public int index;
    public String action;
    /** Set once a non-storage field is seen. */
    public boolean nonStorageField;
    /** Decoded char count of the last string read. */
    public int decodedLength;
    public final LinkedHashMap<String, StringSpan> fields = new LinkedHashMap<>();

    public RequestReader(String input, boolean requestLarge) {
        this.input = input;
        this.requestLarge = requestLarge;
    }

    public final void skipSpaces() {
        while (index < input.length()) {
            char character = input.charAt(index);
            if (character != ' ' && character != '\t' && character != '\n' && character != '\r') return;
            index++;
        }
    }

    public final boolean tryConsume(char expected) {
        skipSpaces();
        // Whitespace is consumed even when the char does not match.
        if (index == input.length() || input.charAt(index) != expected) return false;
        index++;
        return true;
    }

    /**
     * Reads one string literal. A name is at most 256 chars, a text at most 33554432 chars and
     * UTF-8 bytes, a data URL at most 30000020 chars. Only a name is returned decoded.
     */
    public final String readString(boolean name, boolean text, boolean dataUrl) {
        skipSpaces();
        if (index == input.length() || input.charAt(index) != '"') throw NativeRequests.invalidRequestException();
        index++;
        // Only names build a decoded copy; other strings are just checked and counted.
        var decoded = name ? new StringBuilder() : null;
        int count = 0;
        long bytes = 0;
        boolean afterHigh = false;
        while (true) {
            if (index == input.length()) throw NativeRequests.invalidRequestException();
            char character = input.charAt(index++);
            // An unescaped quote ends the literal, leaving index just past it.
            if (character == '"') break;
            // JSON requires raw control chars below 0x20 to be escaped.
            if (character < 0x20) throw NativeRequests.invalidRequestException();
            if (character == '\\') {
                if (index == input.length()) throw NativeRequests.invalidRequestException();
                character = switch (input.charAt(index++)) {
                    case '"' -> '"';
                    case '\\' -> '\\';
                    case '/' -> '/';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    case 'u' -> {
                        if (index + 4 > input.length()) throw NativeRequests.invalidRequestException();
                        int value = 0;
                        for (int digit = 0; digit < 4; digit++) {
                            char hex = input.charAt(index++);
                            // ASCII hex only; Character.digit also takes other scripts' digits.
                            if (hex > 'f' || Character.digit(hex, 16) < 0) throw NativeRequests.invalidRequestException();
                            value = value * 16 + Character.digit(hex, 16);
                        }
                        yield (char) value;
                    }
                    default -> throw NativeRequests.invalidRequestException();
                };
            }
            count++;
            if (name) {
                // The check fires on the 257th char, so 256 are allowed.
                if (count > 256) throw NativeRequests.requestTooLargeException();
                decoded.append(character);
            }
            if (dataUrl && count > 30_000_020) throw NativeRequests.requestTooLargeException();
            // Example: é counts 2 and € counts 3; a high surrogate counts
            // lonelySurrogateByteCount, and a low one right after it adds the rest up to 4.
            if (text) {
                // Same count as SnapshotStore.utf8Length: a low surrogate after a high one
                // completes a 4-byte pair.
                bytes += character < 0x80 ? 1 : character < 0x800 ? 2
                        : afterHigh && Character.isLowSurrogate(character) ? 4 - NativeRequests.lonelySurrogateByteCount
                        : Character.isSurrogate(character) ? NativeRequests.lonelySurrogateByteCount : 3;
                afterHigh = Character.isHighSurrogate(character);
                if (count > 33_554_432 || bytes > 33_554_432L) throw NativeRequests.requestTooLargeException();
            }
        }
        // Set only when the literal ended cleanly.
        decodedLength = count;
        return name ? decoded.toString() : null;
    }
}
