/*
 * Callback that receives the new width and height when a size changes.
 */
package app.navigation4;

public interface SizeListener {
    void onSizeChanged(int width, int height);
}
