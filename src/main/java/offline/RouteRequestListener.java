package offline;

/**
 * A route request role that LocalRecordStore takes on; nothing in the tree calls a member of it
 * through this type.
 */
public interface RouteRequestListener {
}
