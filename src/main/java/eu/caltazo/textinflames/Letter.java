package eu.caltazo.textinflames;

import java.util.ArrayList;

final class Letter {
    /**
     * All but wChar and hChar are offset by the pen position; those are the raw advance width
     * and height.
     */
    public int  xIn, yIn, dxIn, dyIn, wChar, hChar;
    public ArrayList<Line> arLines = new ArrayList<Line>();
    public ArrayList<Level> arLevels = new ArrayList<Level>();
    public ArrayList<Quad> arPieces = new ArrayList<Quad>(); // array of polygons
    public ArrayList<Box> arBoxes = new ArrayList<Box>(); // parallelepipeds (including trapezoids)
    public ArrayList<Height> arY = new ArrayList<>();

}
