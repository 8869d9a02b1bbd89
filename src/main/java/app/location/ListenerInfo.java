package app.location;

/**
 * A receiver of the accepted fixes every LocationClient broadcasts (LocationDispatcher.listeners),
 * called on the dispatcher's thread with the client's usage scope and the elapsedRealtime of the
 * broadcast.
 */
public interface ListenerInfo {
    void onFix(LocationFix fix, UsageScope scope, long elapsedRealtime);
}
