/*
 * Groups the segments and front quads that belong to one depth level of a letter.
 */
package eu.caltazo.textinflames;

import java.util.ArrayList;

final class Level {
    public ArrayList<Segment> arSegments = new ArrayList<>();
    public ArrayList<Segment> arSegmentsY = new ArrayList<Segment>();
    public ArrayList<Quad>  arFrontQuads = new ArrayList<>(); // front quads on this level

}
