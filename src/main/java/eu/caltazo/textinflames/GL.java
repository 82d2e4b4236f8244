/*
 * Holds the text renderer's shared static state and the helpers that fill it. readJson turns a
 * string into Letter objects from a font's JSON glyph data. It moves a pen offset (dx, dy) through
 * the text, so that convertX and convertY place each stroke, and leaves the text's overall width
 * and height in the statics. addPoint, addColor and addLine then append interleaved position and
 * RGBA floats to gTrianglesVD at the shared cursor idxV[0], and addColorB does the same for gBkgr
 * at idxB. doUseImage reads the GL framebuffer back through GLES20, so it needs a thread with a
 * current GL context.
 */
package eu.caltazo.textinflames;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class GL {
    /**
     * Shifts a glyph x by the pen offset dx, which readJson advances per letter; with dx 120, x 15
     * becomes 135.
     */
    static float convertX(float x) {
        return dx + x;
    }


    /**
     * Same as convertX for y; dy turns negative on later text lines, so y 10 on the second line
     * with maxHof 60 gives -50.
     */
    static float convertY(float y) {
        return dy + y;

    }

    /**
     * Returns -1, 0 or 1; NaN fails both tests and gives 1.
     */
    static float sgn(float n) {
        return n < 0 ? -1 : n == 0 ? 0 : 1;
    }

    /**
     * Degrees to radians as a float, so 180 gives about 3.1416.
     */
    static float rad(float A) {
        return (float) (A * Math.PI / 180);
    }
    /**
     * The level is the NoValue marker, which lies outside z's four entries, so such a point must
     * not be passed to addPoint.
     */
    Point3D p2(float x, float y) {
        return new Point3D(x, y, NoValue);
    }
    Point3D p3(float x, float y, int l) {
        return new Point3D(x, y, l);
    }
    public static GLSurfaceView mGLSurfaceView;

    public static float kaBoomPhase = -1;
    public static long dtBoomStart = 0, dtLastHit = 0;

    public static boolean isStartedOpenGL = false;
    public static void setNeedsRedraw(boolean bNeedsRedraw) { needsRedraw = bNeedsRedraw; }

    public static String txt = "Fun 3D", fontName = "Alegreya Sans";  // displayed text and its font
    public static int hFontCell = 50, idxFont = 0;

    public static boolean needsRedraw;  // set when the scene must be redrawn
    public static boolean hasReverseShape = false;  // does the chosen font have reverse-shaped glyphs
    /**
     * The match is a case-sensitive prefix test, so "Aleo Bold" sets the flag but "aleo" does not.
     */
    public static void checkFontIfReverse() {
        // fonts known to have reverse-shaped glyphs
        hasReverseShape = false;
        String[] arFontNames = new String[]{"ADAM.CG PRO", "Aleo", "Atzur", "Brush Script Std", "BSRU", "Choplin", "Coelacanth",
                "Didactic", "Fenix Std", "Gaspar", "Geomanist Regular", "League Spartan", "Medio",
                "Modum", "Moonshiner", "Nickainley Normal", "Norwester",
                "Source Serif Pro", "Stilu", "Streetwear", "Tehuti", "Work Sans"
        };
        // Stops at the first matching prefix; with no match the flag keeps the false set just
        // above.
        for (String s : arFontNames) {
            if (fontName.startsWith(s)) { hasReverseShape = true; break; } }
    }

    public static int idxSelectingColor = -1;        // index of the color being selected

    public static ArrayList<Letter> arLetters = new ArrayList<Letter>();
    public static ArrayList<Font> arFonts = new ArrayList<Font>();

    public static int dx, dy, width = 0, height = 0;

    /**
     * Each vertex written through idxV[0] takes seven floats: three from addPoint, then four from
     * addColor.
     */
    public static int[] idxV = new int[2]; // write position in gTrianglesVD
    /**
     * Write cursor into gBkgr, advanced by four per addColorB call; gBkgr holds 100 floats, so 25
     * colours fit before an index error.
     */
    public static int idxB;
    public static int idxVS = 0;
    public static final int DrawLines = 0;
    public static boolean isHiddenUI = false;
    public static int dateFirstUsed, useImage = 0, numUsages;
    /**
     * Level marker for points that have no depth level.
     */
    public static final int NoValue = 69;
    public static boolean useBkgrTexture = true, userVoted = false;
    /**
     * addPoint takes z[level] as the depth: level 1 sits at 2, level 2 at 1, levels 0 and 3 at 0.
     */
    public static float[] gBkgr = new float[100],
            z = {0, 2, 1, 0}, dd = {0, 1, -1, -1}; // indexed by level
    /**
     * Each array holds 2,000,000 floats; at seven floats per vertex, gTrianglesVD has room for
     * about 285,714 vertices.
     */
    public static float[] gTrianglesVD = new float[2000000],
            gLinesVD = new float[2000000];
    public static int ww, hh;
    public static float x0, y0, x1, y1;
    public static int wImage, hImage;

    public static final int Levels = 3, Parts = 3;
    /**
     * sCyrillic and unicodes run in parallel: the letter at position i of sCyrillic is looked up
     * in the font data under unicodes[i]. The commas around every name in cyrFonts let a
     * comma-wrapped search match whole entries only.
     */
    public static final String
            cyrFonts = ",CoelacanthHeavy,CoelacanthLight,CoelacanthSemibold,Cormorant,Dita Sweet,Lobster,Muller,Noto,Oranienbaum,Rubik,Tehuti,",
            sCyrillic = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯЁабвгдежзийклмнопрстуфхцчшщъыьэюяё";


    public static int idTexture;

    // palette
    public static int[] mainColors = new int[]{ 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFFFF0080, 0xFFFF0000, 0xFFFF8000,
            0xFFFFFF00, 0xFF80FF00, 0xFF00FF00, 0xFF00FF80, 0xFF00FFFF, 0xFF0080FF},
            colors = new int[mainColors.length * 9];
    /**
     * With div3D 10, a pixel x of 250 in text 500 wide becomes vertex x 0 in addPoint.
     */
    public static float div3D = 10.0f,  // divisor converting pixel coordinates into vertex coordinates
            fontSize = 26,
            scaleAdded = 1.0f,
            startRotateZ = 0, addedRotateZ = 0,
            rotateZ = 20.0f, rotateX_AroundY = -5.0f, rotateY_AroundX = -26.0f,
            moveX = 30.0f, moveY = 30.0f, dMoved = 0;

    public static int
            tShapeOffset = 3, tPlaceMode = 0, tMoveRotate = 0;

    public static boolean isNewTexture = true;
    // windows-1251 codes of the letters in sCyrillic
    public static final String[] unicodes = {"C0", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "CA", "CB", "CC", "CD", "CE", "CF", "D0", "D1", "D2", "D3", "D4", "D5", "D6", "D7", "D8", "D9", "DA", "DB", "DC", "DD", "DE", "DF", "A8", "E0", "E1", "E2", "E3", "E4", "E5", "E6", "E7", "E8", "E9", "EA", "EB", "EC", "ED", "EE", "EF", "F0", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "FA", "FB", "FC", "FD", "FE", "FF", "B8"} ;
    /**
     * A direct buffer in native byte order, as GLES20 vertex arrays expect; 3,200,000 bytes hold
     * 800,000 floats.
     */
    public static FloatBuffer mTriangle1Vertices = ByteBuffer.allocateDirect(3200000).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Splits the low 24 bits into red, green and blue in 0..1, ignores the top byte and always
     * writes alpha 1; 0xFF00FFFF gives 0, 1, 1, 1.
     */
    public static void addColorB(int c) {
        gBkgr[idxB++] = ((c & 0xFF0000) >> 16) * 1.0f / 255;
        gBkgr[idxB++] = ((c & 0xFF00) >> 8) * 1.0f / 255;
        gBkgr[idxB++] = (c & 0xFF) * 1.0f / 255;
        gBkgr[idxB++] = 1;
    }

    /**
     * Uses the same channel split as addColorB, but writes into gTrianglesVD after a point,
     * completing one vertex as x, y, z, r, g, b, a.
     */
    public static void addColor(int c) {
        float[] gVD = gTrianglesVD;
        gVD[idxV[0]++] = ((c & 0xFF0000) >> 16) * 1.0f / 255;
        gVD[idxV[0]++] = ((c & 0xFF00) >> 8) * 1.0f / 255;
        gVD[idxV[0]++] = (c & 0xFF)             * 1.0f / 255;
        gVD[idxV[0]++] = 1;
    }

    /**
     * Centres x on the text by subtracting half the width, raises y by half the height and divides
     * both by div3D. With width 500, height 100, A at (250, -20) on level 1 and zero shifts, the
     * result is x 0, y 3, z 2. width / 2 is integer division, so an odd width drops half a unit.
     */
    public static void addPoint(Point3D A, float dx, float dy, float dz) {
               float[] gVD = gTrianglesVD;
        gVD[idxV[0]++] = (A.x + dx - width / 2) / div3D;
        gVD[idxV[0]++] = (A.y + dy + height / 2) / div3D;
        gVD[idxV[0]++] = z[A.l] + dz;
    }

    /**
     * Level 1 gets color1; every other level, 0 and 2 included, gets color2.
     */
    public static int chooseColor(int lvl) {
        return lvl == 1 ? color1 : color2;
    }

    /**
     * Writes two whole vertices, 14 floats, with the same dx, dy, dz shift on both ends; each end
     * is coloured by its own level.
     */
    public static void addLine(Point3D A, Point3D B, float dx, float dy, float dz) {
        addPoint(A, dx, dy, dz); addColor(chooseColor(A.l));
        addPoint(B, dx, dy, dz); addColor(chooseColor(B.l));
    }

    public static int colorBkgr = 0xFF00FFFF, color1 = 0xFF00FF00, color2 = 0xFF0000FF;

    /**
     * Lays out s one character at a time, or the font's own name when s is null. It clears
     * arLetterz and appends one Letter per character, built from the font's JSON "data" map. It
     * leaves width as the widest text line and height as the stacked line heights, which addPoint
     * later uses for centring.
     */
    static void readJson(Font font, String s, ArrayList arLetterz) {
        JSONObject jFonts = font.jFontsInfo,
                jLetters = jFonts.optJSONObject("data"); // 3 levels: 1 Font, 2 Char (metadata of character), 3 lines arrays
        // The pen and size statics are reset here because convertX, convertY and addPoint read
        // them, and values left from an earlier string would shift every stroke.
        arLetterz.clear();
        dy = 0;
        dx = 0; // dx, dy: offset of the current letter
        height = 0;
        width = 0;
        // maxHof starts at 60 and only grows, never resetting per line. Each break therefore moves
        // down at least 60, and by the tallest letter seen so far in the whole string.
        int w = 0, maxHof = 60; // width of the current text line, tallest letter
        boolean isNewLine;

        if (s == null) {
            // A name already set on the font is kept over the JSON "name" entry.
            if (font.windowsName == null) font.windowsName = jFonts.optString("name");
            s = font.windowsName;
        }

        for (int k = 0; k < s.length(); k++) {
            // substring takes one UTF-16 unit, so a character outside the basic plane arrives as
            // two halves, each looked up on its own.
            String ch = s.substring(k, k + 1); // this is a symbol
            int pos = sCyrillic.indexOf(ch);
            // A Cyrillic letter is looked up by its code string; the first letter of sCyrillic
            // uses the key "C0".
            if (pos >= 0) ch = unicodes[pos];
            // Only \r or \n count as breaks, so a \r\n pair gives two breaks and moves the pen
            // down twice.
            isNewLine = "\r\n".contains(ch);
            // A break still gets the space glyph's box and strokes, so it adds a Letter like any
            // other character.
            if (isNewLine) ch = " ";
            JSONObject jA = jLetters.optJSONObject(ch);
            JSONObject jBox;
            if (jA != null) {
                jBox = jA.optJSONObject("b");
            } else {
                // A character missing from the font falls back to the space glyph. The font data
                // therefore needs a space entry with "b" and "l", or the following lines throw
                // NullPointerException.
                ch = " ";
                jA = jLetters.optJSONObject(ch);
                jBox = jA.optJSONObject("b");
            }
            Letter ltr = new Letter();
            arLetterz.add(ltr);
            ltr.xIn  = (int) convertX(jBox.optInt("x"));
            ltr.yIn  = (int) convertY(jBox.optInt("y"));
            ltr.dxIn = (int) convertX(jBox.optInt("dx"));
            ltr.dyIn = (int) convertY(jBox.optInt("dy"));
            // If pen dx is 100 and JSON w is 30, convertX gives 130, and subtracting dx leaves 30.
            ltr.wChar = (int) convertX(jBox.optInt("w")) - dx;
            ltr.hChar = (int) convertY(jBox.optInt("h")) - dy;
            // On the first line dy is 0, so dyIn and hChar are both raw values; on later lines
            // dyIn also carries the negative pen offset.
            maxHof = Math.max(maxHof, Math.max(ltr.dyIn, ltr.hChar));
            JSONArray jLinesA = jA.optJSONArray("l");
            for (int i = 0; i < jLinesA.length(); i++) {
                JSONObject jLine = jLinesA.optJSONObject(i);
                Line l = new Line();
                // Any type other than "L", a missing one included, is read as a curve with a third
                // point.
                l.isLine = "L".equals(jLine.optString("t"));
                l.x1 = convertX((float) jLine.optDouble("x1"));
                l.y1 = convertY((float) jLine.optDouble("y1"));
                    l.x2 = convertX((float) jLine.optDouble("x2"));
                    // For a straight line the third point equals the second.
                    l.x3 = l.x2;
                    l.y2 = convertY((float) jLine.optDouble("y2"));
                    l.y3 = l.y2;
                if (!l.isLine) {
                        l.x3 = convertX((float) jLine.optDouble("x3"));
                        l.y3 = convertY((float) jLine.optDouble("y3"));
                    }
                // A stroke whose first two points coincide is dropped, even a curve whose third
                // point differs.
                if (l.x1 != l.x2 || l.y1 != l.y2 )  ltr.arLines.add(l);
            }
            // A break sends the pen to the start of the next line, and its own wChar is not added
            // to the width.
            if (isNewLine) {
                dy -= maxHof; // next text line goes below
                // With maxHof 60, the text "a\nb" gives a height of 60 after "a" and 120 at the
                // break; "b" then keeps max(120, -60+60) = 120.
                height += maxHof;
                width = Math.max(width, w);
                w = 0;
                dx = 0;
            } else {
                // w and dx advance together by the raw width, so the next letter's strokes start
                // where this one's advance ends.
                w += ltr.wChar;
                dx += ltr.wChar;
                width = Math.max(width, w);
                height = Math.max(height, dy + maxHof);
            }

        }
    }

    /**
     * Copies the ww by hh framebuffer into a bitmap. For useImage 1 it saves the bitmap as a JPEG
     * and adds it to the media store; for useImage 2 it sets it as wallpaper; any other value
     * stops after the read-back. Dialogs go through runOnUiThread because views must be created on
     * the UI thread.
     */
    static void doUseImage() {
        // 1. Save the current image into a bitmap
        ByteBuffer buf = ByteBuffer.allocateDirect(ww * hh * 4);
        // The buffer is ww*hh*4 bytes, one RGBA byte each per pixel; 1080 by 1920 needs 8,294,400
        // bytes.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // read row by row, flipping the image vertically
        for (int hNow = 0; hNow < hh; hNow++) {
            // GL rows count from the bottom, so row hNow lands at buffer row hh-1-hNow; with hh
            // 1920, GL row 0 fills the last buffer row and the image comes out upright.
            buf.position(ww * 4 * (hh - 1 - hNow));
            GLES20.glReadPixels(0, hNow, ww, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        }
        Bitmap bmp = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        // The loop leaves the position just after the last row it wrote, and copyPixelsFromBuffer
        // reads from the current position, so the buffer is rewound first.
        buf.position(0); bmp.copyPixelsFromBuffer(buf);

        if (useImage == 1) {
            // 2. Save the image to a file
            String filename = "savedImage.jpg";
            // The file sits at the external storage root, and each save replaces any earlier file
            // of that name.
            File sd = Environment.getExternalStorageDirectory();
            File dest = new File(sd, filename);
            // A failure is printed and told in an error dialog.
            try (FileOutputStream out = new FileOutputStream(dest)) {
                // Quality 90 on the 0 to 100 JPEG scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush(); out.close();

                // 3. set image into photo repository
                MediaStore.Images.Media.insertImage(MainActivity.mainActivity.getContentResolver(), dest.getAbsolutePath(), dest.getName(), dest.getName());

                // The success dialog is posted only if the write and the media-store insert both
                // return without throwing.
                MainActivity.mainActivity.runOnUiThread(new Runnable() { // UI code goes here
                    public void run() {
                        new AlertDialog.Builder(MainActivity.mainActivity).setTitle("Success").setMessage("The new image is saved into your photo album")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); } })
                                .create().show();
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(MainActivity.mainActivity).setTitle("Error").setMessage("The image could not be saved: " + e.getLocalizedMessage())
                                .setPositiveButton("OK", null).create().show();
                    }
                });
            }
        } else if (useImage == 2) {
            // 4. set as WallPaper
            WallpaperManager wm = WallpaperManager.getInstance(MainActivity.mainActivity);
            try {
                // A wallpaper failure is only printed; no error dialog is shown.
                wm.setBitmap(bmp);
                MainActivity.mainActivity.runOnUiThread(new Runnable() { // UI code goes here
                    public void run() {
                        new AlertDialog.Builder(MainActivity.mainActivity).setTitle("Success").setMessage("The new wallpaper is set !")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); } })
                                .create().show();
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Raw resource ids, sorted by resource name.
     */
    public static final int[] arFileIDs = new int[]{
            R.raw.adam_cg_pro, R.raw.alegreya_sans, R.raw.alegreya_sans_black, R.raw.alegreya_sans_extrabold, R.raw.alegreya_sans_light, R.raw.alegreya_sans_medium, R.raw.alegreya_sans_sc,
            R.raw.alegreya_sans_sc_black, R.raw.alegreya_sans_sc_extrabold, R.raw.alegreya_sans_sc_light, R.raw.alegreya_sans_sc_medium, R.raw.alegreya_sans_sc_thin,
            R.raw.alegreya_sans_thin, R.raw.aleo, R.raw.archivo_narrow, R.raw.atzur, R.raw.badhead_typeface, R.raw.barbaro, R.raw.bellico, R.raw.berlin, R.raw.berlin_bold,
            R.raw.berlin_sans_fb, R.raw.berlin_sans_fb_demi, R.raw.brasilia, R.raw.brasilia_extended, R.raw.brasilia_short, R.raw.brasilia_short_ii, R.raw.brasilia_thin,
            R.raw.brusher, R.raw.brush_script_mt, R.raw.brush_script_std, R.raw.bsru_bansomdej, R.raw.bsru_bansomdej_black, R.raw.bsru_bansomdej_bold, R.raw.bsru_bansomdej_bold_oblique,
            R.raw.bsru_bansomdej_oblique, R.raw.bsru_bansomdej_semibold, R.raw.canberra, R.raw.chelsea, R.raw.chelsea_ii, R.raw.chelsea_iii,
            R.raw.chelsea_iv, R.raw.chivo, R.raw.chivo_light, R.raw.choplin_extralight_demo, R.raw.choplin_medium_demo, R.raw.coelacanth, R.raw.coelacanthheavy,
            R.raw.coelacanthlight, R.raw.coelacanthsemibold, R.raw.cormorant, R.raw.cormorant_book, R.raw.cormorant_garamond, R.raw.cormorant_garamond_book, R.raw.cormorant_garamond_light,
            R.raw.cormorant_garamond_semibold, R.raw.cormorant_infant, R.raw.cormorant_infant_book, R.raw.cormorant_infant_light, R.raw.cormorant_infant_semibold, R.raw.cormorant_light,
            R.raw.cormorant_sc, R.raw.cormorant_sc_book, R.raw.cormorant_sc_light, R.raw.cormorant_semibold, R.raw.dancing_script, R.raw.delhi, R.raw.didactic, R.raw.dita_sweet,
            R.raw.dosis, R.raw.encode_sans, R.raw.encode_sans_compressed, R.raw.encode_sans_condensed, R.raw.encode_sans_narrow, R.raw.encode_sans_wide, R.raw.fenix_std, R.raw.freschezza,
            R.raw.gaspar, R.raw.geomanist_regular, R.raw.havana, R.raw.havana_rounded, R.raw.havana_shadow, R.raw.homizio_nova, R.raw.inknut_antiqua, R.raw.inknut_antiqua_light,
            R.raw.inknut_antiqua_semibold, R.raw.katahdin_round_bold, R.raw.kaushan_script, R.raw.league_spartan, R.raw.lobster, R.raw.london, R.raw.london_fill, R.raw.luthier_bd,
            R.raw.luthier_bd_it, R.raw.luthier_it, R.raw.luthier_reg, R.raw.madrid, R.raw.medio, R.raw.melo, R.raw.modern_sans, R.raw.modular, R.raw.modular_ii, R.raw.modular_iii,
            R.raw.modular_outlines, R.raw.modular_shadow, R.raw.modum, R.raw.muller_extrabold_demo, R.raw.muller_thin_demo, R.raw.nickainley_normal, R.raw.niconne, R.raw.norwester,
            R.raw.noto_sans, R.raw.noto_serif, R.raw.oranienbaum, R.raw.oslo, R.raw.oslo_ii, R.raw.oslo_iii, R.raw.overpass, R.raw.quattrocento, R.raw.quattrocento_sans,
            R.raw.royals, R.raw.rubik, R.raw.rubik_black, R.raw.rubik_light, R.raw.rubik_medium, R.raw.sansita, R.raw.sinkin_sans_100_thin, R.raw.sinkin_sans_100_thin_italic, R.raw.sinkin_sans_200_x_light,
            R.raw.sinkin_sans_200_x_light_italic, R.raw.sinkin_sans_300_light, R.raw.sinkin_sans_300_light_italic, R.raw.sinkin_sans_400_italic, R.raw.sinkin_sans_400_regular,
            R.raw.sinkin_sans_500_medium, R.raw.sinkin_sans_500_medium_italic, R.raw.sinkin_sans_600_semibold, R.raw.sinkin_sans_600_semibold_italic, R.raw.sinkin_sans_700_bold,
            R.raw.sinkin_sans_700_bold_italic, R.raw.sinkin_sans_800_black, R.raw.sinkin_sans_800_black_italic, R.raw.sinkin_sans_900_x_black, R.raw.sinkin_sans_900_x_black_italic,
            R.raw.sortdecai_brush_script, R.raw.source_serif_pro, R.raw.source_serif_pro_black, R.raw.source_serif_pro_extralight, R.raw.source_serif_pro_light, R.raw.source_serif_pro_semibold,
            R.raw.stilu};
}
