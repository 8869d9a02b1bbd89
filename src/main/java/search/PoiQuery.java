package search;

/**
 * POI search parameters (places/search): keywords, type, a page number from 1 to 5 and the page
 * size.
 */
public final class PoiQuery {
    public final int kind;
    public String keywords = "";
    public String type = "";
    public int pageIndex = 1;
    public int pageSize = 20;

    public PoiQuery(int kind) {
        this.kind = kind;
    }
}
