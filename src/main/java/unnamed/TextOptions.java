package unnamed;

/**
 * Immutable label with enabled and checked flags.
 */
public final class TextOptions {
    public final String text;
    public final boolean enabled;
    public final boolean checked;

    public TextOptions(String text, boolean enabled, boolean checked) {
        this.text = text;
        this.enabled = enabled;
        this.checked = checked;
    }
}
