package app.geocode;

/**
 * A forward geocoding request: the address text.
 */
public final class TextQuery {
    public final String text;

    public TextQuery(String text) {
        this.text = text;
    }
}
