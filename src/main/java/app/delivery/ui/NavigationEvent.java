package app.delivery.ui;

/** A failure the delivery service reports to its listeners: an error code and its message. */
public final class NavigationEvent {
    public final String code;
    public final String message;

    public NavigationEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
