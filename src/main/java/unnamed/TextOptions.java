package unnamed;

/**
 * Immutable text of one shared part, built as (text, image placeholder, timed text).
 */
public final class TextOptions {
    public final String text;
    public final boolean timedText;
    public final boolean imagePlaceholder;

    public TextOptions(String text, boolean imagePlaceholder, boolean timedText) {
        this.text = text;
        this.timedText = timedText;
        this.imagePlaceholder = imagePlaceholder;
    }
}
