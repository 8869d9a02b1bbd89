package offline;

/** A route request role that LocalRecordStore takes on. */
public interface RouteRequestListener {
}
