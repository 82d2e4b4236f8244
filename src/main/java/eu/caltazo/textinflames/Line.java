/*
 * Holds one glyph stroke, straight or a three-point curve, and orders strokes by start y, then
 * start x, then end x.
 */
package eu.caltazo.textinflames;

import java.util.Comparator;

final class Line implements Comparator<Line> {
    public float x1, y1, x2, y2, x3, y3;
    public boolean isLine, swapped;

    @Override
    public int compare(Line l1, Line l2) {
        float deltaX1 = l1.x1 - l2.x1, deltaX2 = l1.x2 - l2.x2, deltaY = l1.y1 - l2.y1;
        // Ties fall through in order: with equal y1 and x1, an x2 of 3 against 5 gives -1.
        int result = deltaY == 0.0f ? 0 : deltaY < 0.0f ? -1 : 1;
        if (deltaY == 0.0f) result = deltaX1 == 0.0f ? 0 : deltaX1 < 0.0f ? -1 : 1; // deltaY = 0, dx1 <> 0
        if (deltaY == 0.0f && deltaX1 == 0.0f) result = deltaX2 < 0.0f ? -1 : deltaX2 == 0.0f ? 0 : 1; // deltaY = dx1 =0
        return result;
    }
}
