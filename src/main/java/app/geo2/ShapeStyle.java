/*
 * Default drawing style for a shape: z order, visibility, fill, pressed and stroke colours, and
 * stroke width.
 */
package app.geo2;

public final class ShapeStyle {
    public int zIndex = 0;
    public boolean visible = true;
    public int fillColor = 0x221268e5;
    public int pressedColor = 0x881268e5;
    public int strokeColor = 0xff1268e5;
    public float strokeWidth = 1;
}
