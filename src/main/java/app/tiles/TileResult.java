package app.tiles;

/**
 * One entry of a ranked result list: its sort order and whether it is the selected one. MapHelper
 * holds an array of them with a status code; CollectionFactory reads order and selected.
 */
public final class TileResult {
    public final int order;
    public final boolean selected;

    public TileResult(int order, boolean selected) {
        this.order = order;
        this.selected = selected;
    }
}
