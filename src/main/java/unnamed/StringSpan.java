package unnamed;

/**
 * One string literal in a request: start is its opening quote, end is just past its closing
 * quote, decodedLength is its char count once unescaped.
 */
public final class StringSpan {
    public final int start;
    public final int end;
    public final int decodedLength;

    public StringSpan(int start, int end, int decodedLength) {
        this.start = start;
        this.end = end;
        this.decodedLength = decodedLength;
    }
}
