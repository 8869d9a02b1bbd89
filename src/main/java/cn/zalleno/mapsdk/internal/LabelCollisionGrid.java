/*
 * Keeps placed label rectangles in a hash of grid cells, so a candidate is compared only with
 * rectangles in the cells it covers. Callers can build four candidates with sidesAround and try
 * each with tryPlace, which checks isFree and then inserts. union merges two boxes. The cells map
 * is the only placement state, and no method here removes entries.
 */
package cn.zalleno.mapsdk.internal;

import app.navigation2.FunctionMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 标签碰撞网格：按 64 像素的格子索引已放置的矩形，
 *  新矩形须位于边界内，且在 2 像素间隙内不与已放置的矩形重叠。
 */
public final class LabelCollisionGrid {
    public final float cellSize;
    public final float clearance;
    /**
     * A rectangle is added to every cell it overlaps, so one instance may sit in several lists.
     */
    public final HashMap<Long, List<FloatRect>> cells = new HashMap<Long, List<FloatRect>>();
    public FloatRect bounds;

    public LabelCollisionGrid(float left, float top, float right, float bottom) {
        this.bounds = new FloatRect(left, top, right, bottom);
        this.cellSize = 64f;
        this.clearance = 2f;
    }

    // 在点的右、下、左、上四侧生成候选矩形。
    public static FloatRect[] sidesAround(float x, float y, float width, float height, float gap) {
        // Example: x=100, y=50, width 40, height 10 and gap 4 give a right-side box of (104, 45,
        // 144, 55).
        return new FloatRect[] {
                new FloatRect(x + gap, y - height / 2f, x + gap + width, y + height / 2f),
                new FloatRect(x - width / 2f, y + gap, x + width / 2f, y + gap + height),
                new FloatRect(x - gap - width, y - height / 2f, x - gap, y + height / 2f),
                new FloatRect(x - width / 2f, y - gap - height, x + width / 2f, y - gap)
        };
    }

    public static FloatRect union(FloatRect first, FloatRect second) {
        return new FloatRect(
                Math.min(first.left, second.left),
                Math.min(first.top, second.top),
                Math.max(first.right, second.right),
                Math.max(first.bottom, second.bottom));
    }

    public boolean tryPlace(FloatRect rect) {
        if (!isFree(rect)) {
            return false;
        }
        insert(rect);
        return true;
    }

    public boolean isFree(FloatRect rect) {
        // Bounds are tested on the raw rectangle, so a rectangle that touches an edge still fits.
        if (rect.left < bounds.left || rect.top < bounds.top || rect.right > bounds.right || rect.bottom > bounds.bottom) {
            return false;
        }
        // Only the query grows by clearance, and the comparisons are strict. A box that starts
        // exactly 2 px right of a placed box's right edge is free, but one at 1.9 px is not.
        float adjustedLeft = rect.left - clearance;
        float adjustedTop = rect.top - clearance;
        float adjustedRight = rect.right + clearance;
        float adjustedBottom = rect.bottom + clearance;
        // floor maps negative coordinates to negative cells, so x = -1 falls in cell -1 rather
        // than cell 0.
        int minX = (int) Math.floor(adjustedLeft / cellSize);
        int maxX = (int) Math.floor(adjustedRight / cellSize);
        int minY = (int) Math.floor(adjustedTop / cellSize);
        int maxY = (int) Math.floor(adjustedBottom / cellSize);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                List<FloatRect> items = cells.getOrDefault(cellKey(x, y), Collections.<FloatRect>emptyList());
                for (FloatRect item : items) {
                    if (adjustedLeft < item.right
                            && adjustedRight > item.left
                            && adjustedTop < item.bottom
                            && adjustedBottom > item.top) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void insert(FloatRect rect) {
        // A right edge of exactly 64 also enters cell 1, since floor(64 / 64) = 1.
        int minX = (int) Math.floor(rect.left / cellSize);
        int maxX = (int) Math.floor(rect.right / cellSize);
        int minY = (int) Math.floor(rect.top / cellSize);
        int maxY = (int) Math.floor(rect.bottom / cellSize);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                ((List<FloatRect>) cells.computeIfAbsent(cellKey(x, y), new FunctionMapper(16))).add(rect);
            }
        }
    }

    // 高 32 位为列号，低 32 位为行号。
    private long cellKey(int x, int y) {
        // Masking y keeps a negative row from sign-extending into the column bits: x=1 and y=-1
        // give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }
}
