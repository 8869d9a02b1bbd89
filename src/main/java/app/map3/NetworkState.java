/*
 * Captures one connectivity reading; ViewportLoader.updateNetwork compares consecutive readings to
 * detect a switch of network or a newly set unmetered flag.
 */
package app.map3;

import android.net.Network;

/** Immutable connectivity snapshot. */
public final class NetworkState {
    public static final NetworkState DISCONNECTED =
        new NetworkState(null, false, false);
    public final Network network;
    public final boolean connected;
    public final boolean unmetered;

    public NetworkState(Network network, boolean connected, boolean unmetered) {
        this.network = network;
        this.connected = connected;
        this.unmetered = unmetered;
    }
}
