package app.collections;

/** Supplies a new, empty collection on each call. */
public interface CollectionListener {
    Object create();
}
