/*
 * Immutable notice data for a route, with a helper that formats a distance for display.
 */
package app.navigation4;

import java.util.List;

import app.storage.NavInstructions;

public final class RouteNotice {
    public final String id;
    public final String name;
    public final String label;
    public final String summary;
    public final String detail;
    public final boolean hasEntries;
    public final String hint;

    public RouteNotice(String id, String name, String label, String summary, String detail, List<?> entries, String hint) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.summary = summary;
        this.detail = detail;
        // Only whether entries is non-empty is kept; a null list throws NullPointerException.
        this.hasEntries = !entries.isEmpty();
        this.hint = hint;
    }

    public static String formatDistance(String language, double meters) {
        // Negative, non-finite and 1000 km or larger distances show as a dash.
        if (Double.isInfinite(meters) || Double.isNaN(meters) || meters < 0 || meters >= 1000000) return "—";
        // 1000 m or more passes kilometres to the one-decimal pattern, so 1530 passes 1.53. Below
        // that, meters are rounded, so 999.6 becomes "1000".
        return meters >= 1000 ? NavInstructions.formatTranslated(language, "%.1f 公里", meters / 1000) : NavInstructions.formatTranslated(language, "%s 米", Long.toString(Math.round(meters)));
    }
}
