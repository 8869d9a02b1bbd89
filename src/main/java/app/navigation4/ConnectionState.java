/*
 * Three connectivity states; CheckState.reset chooses CHECKING for forced checks and ONLINE
 * otherwise.
 */
package app.navigation4;

public enum ConnectionState {
    ONLINE,
    OFFLINE,
    CHECKING;

    ConnectionState() {
    }
}
