/*
 * Mutable record of one connectivity check. reset starts a new round with a forced or default
 * state and puts both timestamps back to fixed negative starting values.
 */
package app.navigation4;

public final class CheckState {
    public ConnectionState state;
    public long lastCheckedAt;
    public long retryAfter;
    public long revision;
    public boolean forced;
    public boolean pending;

    public final void reset(boolean forcedCheck) {
        ConnectionState newState;
        if (forcedCheck) {
            newState = ConnectionState.CHECKING;
        } else {
            newState = ConnectionState.ONLINE;
        }
        state = newState;
        lastCheckedAt = -1L;
        retryAfter = -30000L;
        forced = forcedCheck;
        pending = false;
        // The revision grows on every reset, so a value read before a reset no longer matches
        // afterwards.
        revision++;
    }
}
