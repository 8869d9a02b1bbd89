/*
 * Three theme settings; the enum defines the constants only, with no behaviour.
 */
package app.map;

public enum ThemeMode {
    AUTO,
    DAY,
    NIGHT;

    ThemeMode() {
    }
}
