package app.content;

/**
 * A marker's info content: a View, drawn once into a bitmap, or a String shown as a text label.
 */
public final class MarkerContent {
    public final Object payload;

    public MarkerContent(Object payload) { this.payload = payload; }

    public MarkerContent(MarkerContent other) { this(other.payload); }
}
