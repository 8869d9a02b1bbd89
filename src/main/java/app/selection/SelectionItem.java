package app.selection;

/** An item a SelectionHandler may select. */
public interface SelectionItem {
}
