/*
 * Selects which shape NavIconDrawable builds; the four left maneuvers are drawn as mirrored right
 * ones.
 */
package app.delivery.ui;

public enum NavIconType {
    LOCATION, OVERVIEW, EXIT, CLOSE, REFRESH, PLUS, MINUS,
    PIN, CLOCK, ROUTE, WAIT, ARRIVED,
    // Navigation maneuvers
    STRAIGHT, LEFT, RIGHT, UTURN, REAR_LEFT, REAR_RIGHT, FORK_LEFT, FORK_RIGHT, BEND_LEFT, BEND_RIGHT
}
