package app.selection;

/** Decides whether an item may be selected and hears selection changes. */
public interface SelectionHandler {
    void onSelect(SelectionItem item, boolean selected);

    boolean canSelect(SelectionItem item);
}
