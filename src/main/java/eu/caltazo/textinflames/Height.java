/*
 * Pairs an index and a swapped flag with a y value, and orders such entries by ascending y.
 */
package eu.caltazo.textinflames;

import java.util.Comparator;

final class Height implements Comparator<Height> {
    public int index;
    public boolean swapped;
    public float y;

    public Height(int id, boolean s, float Y) {
        index = id;
        swapped = s;
        y = Y;
    }

    @Override
public int compare(Height h1, Height h2) {
    return h1.y < h2.y ? -1 : h1.y == h2.y ? 0 : 1;
}
}
