/*
 * Parses native-bridge requests with a hand-written validator. A request must be a single flat
 * JSON object whose values are strings, or null for expected. Its keys come from a fixed set, and
 * each action has its own shape rules. RequestReader scans the input and records each field's span
 * and decoded length. This class then decodes the escapes itself into arrays of exactly that size
 * and builds a fresh JSONObject. Inputs over 67,125,248 characters are accepted only as storage
 * actions with key, value or expected fields. Rule failures throw IllegalArgumentException with
 * short codes, and anything thrown is rethrown unchanged.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public abstract class NativeRequests {
    public static final int lonelySurrogateByteCount = "\ud800".getBytes(StandardCharsets.UTF_8).length;

    public static IllegalArgumentException invalidRequestException() {
        return new IllegalArgumentException("invalid-native-request");
    }

    public static JSONObject parse(String input, boolean storageOnly) {
        try {
            // Null input or input over 402,669,568 characters is too large before any scanning
            // starts.
            if (input == null || input.length() > 402_669_568L) {
                throw requestTooLargeException();
            }
            var reader = new RequestReader(input, input.length() > 67_125_248L);
            if (!reader.tryConsume('{')) {
                throw invalidRequestException();
            }
            var keys = new HashSet<String>();
            var empty = reader.tryConsume('}');
            LinkedHashMap<String, StringSpan> fields = reader.fields;
            var requestLarge = reader.requestLarge;
            if (!empty) {
                do {
                    var key = reader.readString(true, false, false);
                    // Rejects duplicate keys and more than 256 distinct keys; the 257th key sees a
                    // size of 256 and fails.
                    if (keys.size() >= 256 || !keys.add(key)) {
                        throw invalidRequestException();
                    }
                    if (!reader.tryConsume(':')) {
                        throw invalidRequestException();
                    }
                    reader.skipSpaces();
                    // The span starts at the opening quote, which the decoding loop later skips
                    // along with the closing quote.
                    var start = reader.index;
                    // The action must be a string. In a large request, a non-storage action fails
                    // at once. continue in a do-while still evaluates tryConsume(','), so parsing
                    // carries on normally after the action.
                    if ("action".equals(key)) {
                        reader.skipSpaces();
                        if (reader.index == reader.input.length() || reader.input.charAt(reader.index) != '"') {
                            throw new IllegalArgumentException("invalid-action");
                        }
                        reader.action = reader.readString(true, false, false);
                        fields.put(key, new StringSpan(start, reader.index, reader.decodedLength));
                        if (requestLarge && !isStorageAction(reader.action)) {
                            throw requestTooLargeException();
                        }
                        continue;
                    }
                    var publicField = "key".equals(key) || "value".equals(key) || "expected".equals(key);
                    if (!publicField) {
                        reader.nonStorageField = true;
                    }
                    // Large requests may only carry storage fields.
                    if (!publicField && !"text".equals(key) && !"dataUrl".equals(key) && !"id".equals(key) || requestLarge && !publicField) {
                        throw requestLarge ? requestTooLargeException() : invalidRequestException();
                    }
                    reader.skipSpaces();
                    if (reader.index < reader.input.length() && reader.input.charAt(reader.index) == '"') {
                        // Each group of keys gets its own readString flags: key and id, then
                        // value, expected and text, then dataUrl.
                        reader.readString("key".equals(key) || "id".equals(key), "value".equals(key) || "expected".equals(key) || "text".equals(key), "dataUrl".equals(key));
                        fields.put(key, new StringSpan(start, reader.index, reader.decodedLength));
                    } else if ("expected".equals(key) && reader.input.startsWith("null", reader.index)) {
                        reader.index += 4;
                        fields.put(key, null);
                    } else {
                        throw requestLarge ? requestTooLargeException() : invalidRequestException();
                    }
                } while (reader.tryConsume(','));
                if (!reader.tryConsume('}')) {
                    throw invalidRequestException();
                }
            }
            reader.skipSpaces();
            // Trailing content other than spaces after the closing brace is rejected.
            if (reader.index != input.length()) {
                throw invalidRequestException();
            }
            if (reader.action == null) {
                throw new IllegalArgumentException("invalid-action");
            }
            // license.info must carry only action; pricing.import only action and id;
            // pricing.export action, id and text, with text decoding to at most 1,048,576
            // characters.
            if ("license.info".equals(reader.action) && fields.size() != 1) {
                throw invalidRequestException();
            }
            if ("pricing.import".equals(reader.action) && (fields.size() != 2 || !fields.containsKey("id"))) {
                throw invalidRequestException();
            }
            if ("pricing.export".equals(reader.action) && (fields.size() != 3 || !fields.containsKey("id") || !fields.containsKey("text") || fields.get("text").decodedLength > 1_048_576)) {
                throw invalidRequestException();
            }
            // Re-applies both large-request rules once the whole object has been read.
            if (requestLarge && (!isStorageAction(reader.action) || reader.nonStorageField)) {
                throw requestTooLargeException();
            }
            // Callers that pass storageOnly get native-action-denied for anything outside the
            // three storage actions.
            if (storageOnly && !isStorageAction(reader.action)) {
                throw new IllegalArgumentException("native-action-denied");
            }

            var sanitized = new JSONObject();
            for (var entry : fields.entrySet()) {
                var span = entry.getValue();
                if (span == null) {
                    sanitized.put(entry.getKey(), JSONObject.NULL);
                    continue;
                }
                // The array size comes from the reader's decodedLength, because each escape yields
                // exactly one char. For example, the span "a\n" holds five input characters; the
                // loop visits a, backslash and n, and writes 'a' then a newline, two chars.
                var decoded = new char[span.decodedLength];
                var out = 0;
                for (var i = span.start + 1; i < span.end - 1; i++) {
                    char character = input.charAt(i);
                    if (character == '\\') {
                        character = input.charAt(++i);
                        character = switch (character) {
                            case 'b' -> '\b';
                            case 'f' -> '\f';
                            case 'n' -> '\n';
                            case 'r' -> '\r';
                            case 't' -> '\t';
                            case 'u' -> {
                                var value = 0;
                                for (var digit = 0; digit < 4; digit++) {
                                    value = value * 16 + Character.digit(input.charAt(++i), 16);
                                }
                                yield (char) value;
                            }
                            // Covers \", \\ and \/, which decode to the character itself.
                            default -> character;
                        };
                    }
                    decoded[out++] = character;
                }
                sanitized.put(entry.getKey(), new String(decoded));
            }
            return sanitized;
        } catch (Throwable error) {
            // Rethrows without wrapping, so callers see the original exception type and message
            // code.
            throw sneakyThrow(error);
        }
    }

    public static boolean isStorageAction(String action) {
        return "storage.get".equals(action) || "storage.set".equals(action) || "storage.remove".equals(action);
    }

    public static IllegalArgumentException requestTooLargeException() {
        return new IllegalArgumentException("native-request-too-large");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the cast is erased and the
        // original throwable propagates; the return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
