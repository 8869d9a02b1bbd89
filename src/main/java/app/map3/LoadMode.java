/*
 * REGION hands viewport work to RoadTileManager; FEATURES merges feature lists in the loader
 * itself.
 */
package app.map3;

/** Loader modes. */
public enum LoadMode {
    REGION,
    FEATURES
}
