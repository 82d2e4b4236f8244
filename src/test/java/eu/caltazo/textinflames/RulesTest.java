/*
 * Checks the rules beneath the app's jobs on small hand-made input. line and glyph write the JSON
 * of a tiny font, and testFont puts them together. GL.readJson then lays text out with that font,
 * and MainActivity's calculateText, offsetSegment and intersectSegments build and offset outlines.
 * The compare methods of Segment, Line, Height and Font set the orderings. Host starts the app for
 * the palette and gesture tests, whose touches go through Host.touch.
 */
package eu.caltazo.textinflames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: text layout, outline geometry, orderings, the palette and the gestures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * One straight piece, type "L", from (x1,y1) to (x2,y2).
     */
    static String line(int x1, int y1, int x2, int y2) {
        return "{\"t\":\"L\",\"x1\":" + x1 + ",\"y1\":" + y1 + ",\"x2\":" + x2 + ",\"y2\":" + y2 + "}";
    }

    /**
     * A glyph keyed by its character. "w" is the advance, the box height 120 is the line height
     * readJson steps down by, and "l" lists the pieces, which may be none.
     */
    static String glyph(String key, int w, String... lines) {
        return "\"" + key + "\":{\"b\":{\"x\":0,\"y\":0,\"dx\":10,\"dy\":10,\"w\":" + w + ",\"h\":120},\"l\":["
                + String.join(",", lines) + "]}";
    }

    /** A font with a closed square "A", an open "U", a curved "D" with a dropped piece, and " ". */
    static Font testFont() throws Exception {
        // "A" closes on itself, while "U" is left open. "D" has a three-point curve, a piece from
        // (0,10) to (0,10) that readJson drops, and a closing line.
        Font font = new Font();
        font.jFontsInfo = new JSONObject("{\"name\":\"Test\",\"data\":{"
                + glyph("A", 12, line(0, 0, 10, 0), line(10, 0, 10, 10), line(10, 10, 0, 10), line(0, 10, 0, 0)) + ","
                + glyph("U", 12, line(0, 10, 0, 0), line(0, 0, 10, 0), line(10, 0, 10, 10)) + ","
                + glyph("D", 12, "{\"t\":\"Q\",\"x1\":0,\"y1\":0,\"x2\":20,\"y2\":5,\"x3\":0,\"y3\":10}",
                        line(0, 10, 0, 10), line(0, 10, 0, 0)) + ","
                + glyph(" ", 5) + "}}");
        return font;
    }

    @Test
    public void readJsonMovesThePenBreaksLinesAndFallsBackToSpace() throws Exception {
        Font font = testFont();
        ArrayList<Letter> letters = new ArrayList<>();
        // The second "A" starts at the first one's width, 12, and its line is shifted by the same
        // 12. GL.width is the two A's, 24, and GL.height is two lines of 120, 240.
        GL.readJson(font, "AA\nZD", letters);
        assertEquals(5, letters.size());
        assertEquals(12, letters.get(1).xIn);
        assertEquals(22, letters.get(1).dxIn);
        assertEquals(12, letters.get(1).arLines.get(0).x1, 0);
        // the line break starts the next line at x 0, one line height (120) lower
        assertEquals(0, letters.get(3).xIn);
        assertEquals(-120, letters.get(3).yIn);
        assertEquals(24, GL.width);
        assertEquals(240, GL.height);
        // "Z" has no glyph: the space stands in
        assertEquals(5, letters.get(3).wChar);
        // The missing "Z" takes the space's width 5, so "D" starts at x 5. Its curve's third point
        // (0,10) therefore becomes (5, 10-120) on the second line.
        assertTrue(letters.get(3).arLines.isEmpty());
        // a curve keeps its third point; a piece whose first two points coincide is dropped
        Line curve = letters.get(4).arLines.get(0);
        assertEquals(2, letters.get(4).arLines.size());
        assertFalse(curve.isLine);
        assertEquals(5, curve.x3, 0);
        assertEquals(10 - 120, curve.y3, 0);

        // no text: the font's own name from its description
        GL.readJson(font, null, letters);
        assertEquals("Test", font.windowsName);
        assertEquals(4, letters.size());
    }

    @Test
    public void calculateTextRejectsAnOutlineThatDoesNotClose() throws Exception {
        MainActivity a = Host.launch();
        GL.arFonts.add(testFont());
        GL.idxFont = GL.arFonts.size() - 1;
        a.tvText.setText("AD");
        // "AD" closes, so triangles are built. "AU" fails on the open "U": the "A" before it keeps
        // its boxes, and the "U" gets only its base level.
        assertTrue(a.calculateText());
        assertTrue(GL.idxV[0] > 0);
        a.tvText.setText("AU");
        assertFalse(a.calculateText());
        assertFalse(GL.arLetters.get(0).arBoxes.isEmpty());
        assertEquals(1, GL.arLetters.get(1).arLevels.size());
    }

    @Test
    public void offsetAndIntersectKeepTheOutlineClosed() {
        MainActivity a = new MainActivity();
        Segment up = new Segment(0, 0, 0, 10);
        // Offsetting the upward segment (0,0)-(0,10) by 2 moves it to x 2. Marked swapped, the
        // same offset moves it back by 2, and an offset of 0 changes nothing.
        a.offsetSegment(up, 2);
        assertEquals(2, up.x1, 1e-6f);
        assertEquals(2, up.x2, 1e-6f);
        up.swapped = true;
        a.offsetSegment(up, 2);
        assertEquals(0, up.x1, 1e-6f);
        a.offsetSegment(up, 0);
        assertEquals(0, up.x1, 0);

        // the end of the first and the start of the second move to where their lines cross
        Segment first = new Segment(0, 0, 10, 0), second = new Segment(12, 2, 12, 10);
        // A horizontal line at y 0 and a vertical one at x 12 cross at (12,0). The first segment's
        // end and the second's start move there, while swapped segments move the other ends.
        a.intersectSegments(first, second);
        assertEquals(12, first.x2, 1e-5f);
        assertEquals(0, first.y2, 1e-5f);
        assertEquals(12, second.x1, 1e-5f);
        assertEquals(0, second.y1, 1e-5f);
        // swapped segments move their other end
        first = new Segment(0, 0, 10, 0);
        second = new Segment(12, 2, 12, 10);
        first.swapped = second.swapped = true;
        a.intersectSegments(first, second);
        assertEquals(12, first.x1, 1e-5f);
        assertEquals(0, second.y2, 1e-5f);
        // nearly parallel lines keep their ends
        Segment flat = new Segment(20, 1, 30, 1);
        // Two horizontal lines never cross, so the segments keep their ends.
        a.intersectSegments(new Segment(0, 0, 10, 0), flat);
        assertEquals(20, flat.x1, 0);
    }

    @Test
    public void orderingsSortByHeightThenStartThenEndAndFontsByName() {
        Segment s = new Segment(0, 0, 0, 0);
        // Segments order by y1 first, then x1, then x2, while y2 is ignored. So y1 1 comes before
        // 2 despite x1 9, and equal y1 and x1 fall to x2 (4 before 6).
        assertTrue(s.compare(new Segment(9, 1, 0, 5), new Segment(0, 2, 0, 5)) < 0);
        assertTrue(s.compare(new Segment(3, 2, 0, 5), new Segment(1, 2, 9, 5)) > 0);
        assertTrue(s.compare(new Segment(1, 2, 4, 5), new Segment(1, 2, 6, 5)) < 0);
        assertEquals(0, s.compare(new Segment(1, 2, 4, 5), new Segment(1, 2, 4, 9)));

        // Lines order by y1, then x1, then x2: b's x1 of -5 puts it first only once the y1 values
        // are equal.
        Line a = new Line(), b = new Line();
        a.y1 = 1;
        b.y1 = 2;
        b.x1 = -5;
        assertTrue(a.compare(a, b) < 0);
        b.y1 = 1;
        assertTrue(a.compare(a, b) > 0);
        b.x1 = 0;
        b.x2 = 3;
        assertTrue(a.compare(a, b) < 0);

        // Heights compare only by the third constructor value: 1 sorts before 2, and equal thirds
        // give 0 whatever the first two are.
        assertTrue(new Height(0, false, 0).compare(new Height(5, true, 1), new Height(1, false, 2)) < 0);
        assertEquals(0, new Height(0, false, 0).compare(new Height(5, true, 2), new Height(1, false, 2)));
        assertTrue(new Font().compare(new Font("ADAM.CG PRO"), new Font("Aleo")) < 0);
    }

    @Test
    public void paletteShadesEachMainColourTowardsBlackAndWhite() throws Exception {
        MainActivity a = Host.launch();
        // The 108 colours form 9 rows of 12. Row 4 holds the main colours made opaque, and the
        // first and last entries are black and white.
        assertEquals(0xFF000000, GL.colors[0]);
        assertEquals(0xFFFFFFFF, GL.colors[107]);
        for (int x = 0; x < 12; x++) assertEquals(GL.mainColors[x] | 0xFF000000, GL.colors[4 * 12 + x]);
        // red: two rows up 2/5 of the way to white, two rows down 2/5 of the way to black
        assertEquals(0xFFFF6666, GL.colors[6 * 12 + 4]);
        assertEquals(0xFF990000, GL.colors[2 * 12 + 4]);
        assertEquals(0xFF990000, JobsTest.background(a.layColorPicker.findViewById(2 * 12 + 4)));
    }

    @Test
    public void dragsAreClampedAndTiltFollowsTheTextsTurn() throws Exception {
        MainActivity a = Host.launch();
        a.btnMove.performClick();
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A drag far past the view puts moveX at ww and moveY at -hh, not beyond.
        Host.touch(MotionEvent.ACTION_MOVE, 5000, -5000);
        assertEquals(GL.ww, GL.moveX, 0);
        assertEquals(-GL.hh, GL.moveY, 0);

        a.btnRotate.performClick();
        // With the text turned 90°, a horizontal drag of 10 tilts about X instead of Y. A drag of
        // 500 from the touch point stops at 90.
        GL.rotateZ = 90;
        GL.rotateX_AroundY = GL.rotateY_AroundX = 0;
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0);
        Host.touch(MotionEvent.ACTION_MOVE, 10, 0);
        assertEquals(0, GL.rotateX_AroundY, 1e-4f);
        assertEquals(10, GL.rotateY_AroundX, 1e-4f);
        Host.touch(MotionEvent.ACTION_MOVE, 500, 0);
        assertEquals(90, GL.rotateY_AroundX, 0);
    }

    @Test
    public void twoFingersScaleAndTurnTheTextUntilTheyLift() throws Exception {
        Host.launch();
        GL.fontSize = 26;
        GL.rotateZ = GL.addedRotateZ = 0;
        // The pointer index shifted into the action marks the second finger for POINTER_DOWN and
        // POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        Host.touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200);
        // The fingers start 100 apart. Moving one to 4900 apart would be 49 times that, but
        // scaleAdded stops at 5.
        Host.touch(MotionEvent.ACTION_MOVE, 100, 200, 5000, 200);
        assertEquals(5, GL.scaleAdded, 0);
        // the second finger straight above the first, twice as far
        Host.touch(MotionEvent.ACTION_MOVE, 100, 200, 100, 0);
        // At 200 apart, straight above the first finger, the scale is 2 and the turn 90°.
        assertEquals(2, GL.scaleAdded, 1e-5f);
        assertEquals(90, GL.addedRotateZ, 1e-3f);
        Host.touch(MotionEvent.ACTION_POINTER_UP | second, 100, 200, 100, 0);
        // Lifting the second finger folds the gesture in: fontSize goes from 26 to 26·2 = 52,
        // rotateZ gains 90, and scaleAdded goes back to 1.
        assertEquals(52, GL.fontSize, 1e-3f);
        assertEquals(90, GL.rotateZ, 1e-3f);
        assertEquals(1, GL.scaleAdded, 0);
    }

    @Test
    public void onlyASecondReleaseWithin300MsStartsTheBurst() throws Exception {
        Host.launch();
        GL.kaBoomPhase = -1;
        // The last hit lies 1000 ms back, so the first lift only counts as a hit. The second lift
        // comes within 300 ms of it and starts the burst.
        GL.dtLastHit = Calendar.getInstance().getTimeInMillis() - 1000;
        Host.touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(-1, GL.kaBoomPhase, 0);
        Host.touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, GL.kaBoomPhase, 0);
    }
}
