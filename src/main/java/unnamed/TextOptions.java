package unnamed;

/**
 * Immutable label with enabled and checked flags. A shared part is built as (text, image
 * placeholder, timed text).
 */
public final class TextOptions {
    public final String text;
    public final boolean enabled;
    public final boolean checked;

    public TextOptions(String text, boolean checked, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
        this.checked = checked;
    }
}
