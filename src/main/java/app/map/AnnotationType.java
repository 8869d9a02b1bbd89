/*
 * Lists the kinds of map annotation shape, with NONE for no shape.
 */
package app.map;

public enum AnnotationType {
    NONE,
    MARKER,
    POLYLINE,
    POLYGON,
    CIRCLE,
    RECTANGLE
}
