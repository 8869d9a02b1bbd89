package app.offline;

/**
 * The shared instance that the default CallbackDispatcher (kind 1) is paired with. It holds no
 * state.
 */
public final class OfflineStore {
    public static final OfflineStore INSTANCE = new OfflineStore();

    private OfflineStore() {
    }
}
