package unnamed;

// 一个字符串与一个标志
public final class StringFlagPair {
    public final boolean flag;
    public final String text;

    public StringFlagPair(boolean flag, String text) {
        this.flag = flag;
        this.text = text;
    }

    public StringFlagPair(String text, boolean flag) {
        this(flag, text);
    }
}
