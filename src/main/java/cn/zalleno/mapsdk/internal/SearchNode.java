package cn.zalleno.mapsdk.internal;

/** A queue entry of the offline route search: the cost of reaching the far end of an edge. */
public final class SearchNode {
    public final double cost;
    public final long edgeId;

    public SearchNode(double cost, long edgeId) {
        this.cost = cost;
        this.edgeId = edgeId;
    }
}
