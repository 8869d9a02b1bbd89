package cn.zalleno.mapsdk.internal;

/** The texts of one RouteStepAdapter row, built once per position. */
public final class RouteStepRow {
    public final String title;
    public final String subtitle;
    public final boolean walking;

    public RouteStepRow(String title, String subtitle, boolean walking) {
        this.title = title;
        this.subtitle = subtitle;
        this.walking = walking;
    }
}
