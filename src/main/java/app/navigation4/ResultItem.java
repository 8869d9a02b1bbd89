package app.navigation4;

/** An entry of a search result list; kind tells what the entry is (4: a name match). */
public final class ResultItem {
    public final int kind;

    public ResultItem(int kind) {
        this.kind = kind;
    }
}
