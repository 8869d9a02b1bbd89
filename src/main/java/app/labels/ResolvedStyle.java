package app.labels;

/**
 * A POI or building's resolved label style (schema 2): the zooms at which its icon and name
 * appear (99 means never), its priority 0-100, the reason it is hidden (empty when shown), whether
 * it is drawn subdued, and where the icon and name zooms came from.
 */
public final class ResolvedStyle {
    public final double iconZoom;
    public final double nameZoom;
    public final int priority;
    public final String reason;
    public final boolean subdued;
    public final String iconSource;
    public final String nameSource;

    public ResolvedStyle(double iconZoom, double nameZoom, int priority, String reason, boolean subdued, String iconSource, String nameSource) {
        this.iconZoom = iconZoom;
        this.nameZoom = nameZoom;
        this.priority = priority;
        this.reason = reason;
        this.subdued = subdued;
        this.iconSource = iconSource;
        this.nameSource = nameSource;
    }
}
