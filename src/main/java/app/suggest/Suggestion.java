package app.suggest;

/**
 * One input suggestion: the place name shown in the list.
 */
public final class Suggestion {
    public final String text;

    public Suggestion(String text) {
        this.text = text;
    }
}
