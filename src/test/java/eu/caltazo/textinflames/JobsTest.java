/*
 * Drives MainActivity through Host the way a user would and checks the result in the views and in
 * GL's static fields. Each test either calls Host.start to see the state before any font has
 * loaded, or Host.launch to wait until every font is in. It then clicks buttons or sends touches
 * through Host.touch. Tests that need a frame fetch the renderer with Host.surface and call
 * onDrawFrame themselves. GL's fields are static and outlive a test: Host.start resets only
 * arFonts and idxFont, so tests set the other fields they read before acting.
 */
package eu.caltazo.textinflames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the app, each run from MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    @Test
    public void startLoadsTheFontsAndLaysTheTextOutInTheFirstFont() throws Exception {
        // Host.start holds back the font task's background work, so the progress panel still
        // shows, yet the 3D view is already the first child of layMain.
        MainActivity a = Host.start();
        assertEquals(View.VISIBLE, a.layProgress.getVisibility());
        assertSame(GL.mGLSurfaceView, a.layMain.getChildAt(0));
        // Runs the captured font task on its own thread and idles the main looper until the task
        // reports FINISHED, so its progress and completion callbacks have run.
        Host.waitForFonts(a);
        // The bar stops at 99 and the label counts loaded fonts out of 151, the full list that
        // GL.arFonts and the font rows reach below.
        assertEquals(99, a.progressBar.getProgress());
        assertTrue(a.lblLoading.getText().toString().matches("Loading fonts:\n\\d+ / 151"));
        assertEquals(View.GONE, a.layProgress.getVisibility());
        assertEquals(View.VISIBLE, a.lblTips.getVisibility());
        assertEquals(151, GL.arFonts.size());
        assertEquals(151, a.layFonts.getChildCount());
        assertEquals("ADAM.CG PRO", GL.fontName);
        assertEquals("Fun 3D", GL.txt);
        // A first letter with boxes and a positive idxV[0] show that the start also built
        // triangles for the default text in the first font.
        assertFalse(GL.arLetters.get(0).arBoxes.isEmpty());
        assertTrue(GL.idxV[0] > 0);
    }

    @Test
    public void enoughCancelsLoadingAndLoad10FontsLoadsTheNextTen() throws Exception {
        MainActivity a = Host.start();
        // The background work is started without waiting, and the loop polls until three fonts are
        // in, so Enough lands in the middle of loading.
        Host.runFontTask();
        while (GL.arFonts.size() < 3) Thread.sleep(1);
        a.btnEnough.performClick();
        // runFontTask has nothing left to start here; this only waits until the cancelled task
        // reaches FINISHED.
        Host.waitForFonts(a);
        int loaded = GL.arFonts.size();
        assertTrue(loaded < 151);
        assertEquals(View.GONE, a.layProgress.getVisibility());

        // Load 10 fonts starts a new task, which the executor set up by Host.start captures.
        // waitForFonts then runs it, and exactly ten more fonts and rows appear.
        a.btnLoad10Fonts.performClick();
        assertEquals(View.VISIBLE, a.layProgress.getVisibility());
        Host.waitForFonts(a);
        assertEquals(loaded + 10, GL.arFonts.size());
        assertEquals(loaded + 10, a.layFonts.getChildCount());
        // Keeps loading batches until all 151 fonts are in, checking that the button stays offered
        // while fonts remain and is gone once none are left.
        while (GL.arFonts.size() < 151) {
            assertEquals(View.VISIBLE, a.btnLoad10Fonts.getVisibility());
            a.btnLoad10Fonts.performClick();
            Host.waitForFonts(a);
        }
        assertEquals(View.GONE, a.btnLoad10Fonts.getVisibility());
    }

    @Test
    public void backFromSettingsRebuildsTheTextFromTheFieldAndColours() throws Exception {
        // while no font is loaded yet, Back only returns to the main page
        MainActivity a = Host.start();
        // No font is loaded yet, so Back only hides the settings page and rebuilds nothing.
        a.btnSettings.performClick();
        a.btnBack4Settings.performClick();
        assertEquals(View.GONE, a.laySettings.getVisibility());
        Host.waitForFonts(a);
        a.btnSettings.performClick();
        assertEquals(View.VISIBLE, a.laySettings.getVisibility());
        a.tvText.setText("Hi\nyou");
        InputMethodManager keyboard = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(a.tvText, 0);
        // Text ready must close the soft keyboard opened for the text field.
        a.btnTextReady.performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // colour 1 is given as an ARGB int. After the rebuild, the first vertex's four floats that
        // follow its three position floats must be its red, green and blue bytes over 255, with
        // alpha 1.
        GL.color1 = 0xFF336699;
        a.btnBack4Settings.performClick();
        assertEquals(View.GONE, a.laySettings.getVisibility());
        assertEquals(View.VISIBLE, a.layMain.getVisibility());
        assertEquals("Hi\nyou", GL.txt);
        // "Hi\nyou" has 6 characters counting the line break, and each gets a Letter. Index 5 is
        // the final "u", which must carry boxes, so the second line was laid out too.
        assertEquals(6, GL.arLetters.size());
        assertFalse(GL.arLetters.get(5).arBoxes.isEmpty());
        // the first vertex is on level 1, which takes colour 1
        assertArrayEquals(new float[]{0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1}, Arrays.copyOfRange(GL.gTrianglesVD, 3, 7), 1e-6f);
    }

    @Test
    public void tapOnAFontRowLabelOrPreviewChoosesThatFont() throws Exception {
        MainActivity a = Host.launch();
        // Each font row uses ids derived from the font index k. In k*10+2 the first child is the
        // 2D preview and the second child the label. Ten more than the row's own id is the next
        // font's row, so k below 10 keeps ids unique in this test.
        for (int k = 0; k < GL.arFonts.size(); k++) {
            String name = GL.arFonts.get(k).windowsName;
            ViewGroup cell = a.layFonts.findViewById(k * 10 + 2);
            // The fonts with these eight names get " (+cyrillic)" after the name on their label;
            // every other label is the bare name.
            boolean cyrillic = Arrays.asList("CoelacanthHeavy", "CoelacanthLight", "CoelacanthSemibold", "Cormorant",
                    "Dita Sweet", "Lobster", "Oranienbaum", "Rubik").contains(name);
            assertEquals(name + (cyrillic ? " (+cyrillic)" : ""), ((TextView) cell.getChildAt(1)).getText());
            assertSame(GL.arFonts.get(k), ((MainActivity.Demo2D) cell.getChildAt(0)).font);
            // The preview's letter list has one Letter for each character of the font's name.
            assertEquals(name.length(), GL.arFonts.get(k).arLetters.size());
        }
        // the row of font 3, the label of font 5, the preview of font 7
        View[] taps = {a.layFonts.findViewById(31), ((ViewGroup) a.layFonts.findViewById(52)).getChildAt(1),
                ((ViewGroup) a.layFonts.findViewById(72)).getChildAt(0)};
        // Tap t (0, 1, 2) must choose font 3+2t, that is 3, 5 and 7. Afterwards, of the first ten
        // fonts only the chosen one shows a drawable in its k*10+4 image.
        for (int t = 0; t < 3; t++) {
            taps[t].performClick();
            assertEquals(3 + 2 * t, GL.idxFont);
            assertEquals(GL.arFonts.get(3 + 2 * t).windowsName, GL.fontName);
            for (int k = 0; k < 10; k++)
                assertEquals(k == 3 + 2 * t, ((ImageView) a.layFonts.findViewById(k * 10 + 4)).getDrawable() != null);
        }

        // every copy has the same outlines, so only the side of the offset tells fonts apart
        a.btnInflate.performClick();
        // Under Inflate, choosing a font without a reverse shape gives one level-2 shift, and a
        // font with one must give the same shift with the opposite sign.
        a.layFonts.findViewById(fontIndex("Alegreya Sans") * 10 + 1).performClick();
        assertFalse(GL.hasReverseShape);
        float plain = levelTwoShift();
        a.layFonts.findViewById(fontIndex("ADAM.CG PRO") * 10 + 1).performClick();
        assertTrue(GL.hasReverseShape);
        assertTrue(plain != 0);
        assertEquals(-plain, levelTwoShift(), 1e-3f);
    }

    /**
     * The loop has no bound: a name missing from GL.arFonts ends in an IndexOutOfBoundsException
     * from get rather than a return.
     */
    static int fontIndex(String name) {
        for (int k = 0; ; k++) if (GL.arFonts.get(k).windowsName.equals(name)) return k;
    }

    /**
     * The x distance of the first letter's first segment between level 2 and level 0, which is the
     * offset applied to level 2 at that point.
     */
    static float levelTwoShift() {
        Letter letter = GL.arLetters.get(0);
        return letter.arLevels.get(2).arSegments.get(0).x1 - letter.arLevels.get(0).arSegments.get(0).x1;
    }

    @Test
    public void shapeTogglesSetTheLevelOffsets() throws Exception {
        MainActivity a = Host.launch();
        a.btnSettings.performClick();
        ToggleButton[] toggles = {a.btnDeflate, a.btnNoChange, a.btnSymmetric, a.btnInflate};
        // Row i holds the GL.dd level offsets that toggle i must set. Each click also leaves only
        // that toggle checked, as the inner loop checks.
        float[][] offsets = {{0, 2, 0, 0}, {0, 0, 0, 0}, {0, 1, -1, -1}, {0, 0, -2, -2}};
        for (int i = 0; i < 4; i++) {
            toggles[i].performClick();
            assertArrayEquals(offsets[i], GL.dd, 0);
            for (int j = 0; j < 4; j++) assertEquals(i == j, toggles[j].isChecked());
        }
        // No change sets every offset to 0, so after the rebuild level 3's first segment starts
        // where level 0's does.
        a.btnNoChange.performClick();
        a.btnBack4Settings.performClick();
        Segment base = GL.arLetters.get(0).arLevels.get(0).arSegments.get(0);
        Segment top = GL.arLetters.get(0).arLevels.get(3).arSegments.get(0);
        assertEquals(base.x1, top.x1, 1e-3f);
        assertEquals(base.y1, top.y1, 1e-3f);
    }

    @Test
    public void dragMovesTheTextInMoveModeAndTiltsItInRotateMode() throws Exception {
        MainActivity a = Host.launch();
        a.btnMove.performClick();
        // Zeroing the position lets the asserts read the drag itself: from (100,100) to (130,90),
        // moveX gets 130-100=30 and moveY gets 90-100=-10.
        GL.moveX = GL.moveY = 0;
        Host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        Host.touch(MotionEvent.ACTION_MOVE, 130, 90);
        assertEquals(30, GL.moveX, 0);
        assertEquals(-10, GL.moveY, 0);
        Host.touch(MotionEvent.ACTION_UP, 130, 90);
        // Lifting the finger after the drag hides the tips label.
        assertEquals(View.GONE, a.lblTips.getVisibility());

        a.btnRotate.performClick();
        // With rotateZ at 0, a drag of (20,5) in rotate mode turns by 20 about Y and 5 about X,
        // while the position keeps its earlier 30.
        GL.rotateZ = GL.rotateX_AroundY = GL.rotateY_AroundX = 0;
        Host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        Host.touch(MotionEvent.ACTION_MOVE, 120, 105);
        assertEquals(20, GL.rotateX_AroundY, 1e-4f);
        assertEquals(5, GL.rotateY_AroundX, 1e-4f);
        assertEquals(30, GL.moveX, 0);

        // The two lifts come right after each other, and that pair moves kaBoomPhase from -1 to 0.
        GL.kaBoomPhase = -1;
        Host.touch(MotionEvent.ACTION_UP, 120, 105);
        Host.touch(MotionEvent.ACTION_UP, 120, 105);
        assertEquals(0, GL.kaBoomPhase, 0);
    }

    @Test
    public void centerTextPutsPositionRotationAndSizeBack() throws Exception {
        MainActivity a = Host.launch();
        // Every value is set away from its rest state, so each one in the expected array must have
        // been reset. Position and turns go to 0, font size to 26 and the added scale to 1;
        // addedRotateZ is not checked.
        GL.moveX = GL.moveY = GL.rotateZ = GL.rotateX_AroundY = GL.rotateY_AroundX = 40;
        GL.fontSize = 80;
        GL.scaleAdded = 2;
        a.btnCenterText.performClick();
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 26, 1}, new float[]{GL.moveX, GL.moveY, GL.rotateZ,
                GL.rotateX_AroundY, GL.rotateY_AroundX, GL.fontSize, GL.scaleAdded}, 0);
    }

    @Test
    public void colourButtonsOpenThePaletteAndASwatchSetsTheirColour() throws Exception {
        MainActivity a = Host.launch();
        a.btnSettings.performClick();
        View[] buttons = {a.btnBkgrColor, a.btnColor1, a.btnColor2};
        View[] frames = {a.layBkgrColor, a.layColor1, a.layColor2};
        for (int i = 0; i < 3; i++) {
            // For colour button i, the palette opens and that button's frame turns black. Swatch
            // 5+i sets the matching GL colour and the button's background. The swatch's own frame,
            // id 1000+5+i, turns black among all 108 frames while the rest stay white. A second
            // click on the button closes the palette.
            buttons[i].performClick();
            assertEquals(View.VISIBLE, a.layColorPicker.getVisibility());
            assertEquals(0xFF000000, background(frames[i]));
            a.layColorPicker.findViewById(5 + i).performClick();
            assertEquals(GL.colors[5 + i], new int[]{GL.colorBkgr, GL.color1, GL.color2}[i]);
            assertEquals(GL.colors[5 + i], background(buttons[i]));
            for (int s = 0; s < 108; s++)
                assertEquals(s == 5 + i ? 0xFF000000 : 0xFFFFFFFF, background(a.layColorPicker.findViewById(1000 + s)));
            buttons[i].performClick();
            assertEquals(View.GONE, a.layColorPicker.getVisibility());
        }
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Plays the gallery: answers a picture's file path for any uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself. It is read on each query: null
         * yields an empty cursor, as for a picture the gallery has no row for.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The row holds only path, so it fits a query that asks for a single column.
            MatrixCursor cursor = new MatrixCursor(columns);
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void chosenPictureShowsOnTheButtonAndBecomesThePlacedTexture() throws Exception {
        MainActivity a = Host.launch();
        // A 40×30 PNG on disk, served by Gallery under the authority gallery.test.
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        a.btnImage.performClick();
        // The pick request arrives wrapped twice: the started intent's EXTRA_INTENT holds another
        // intent, whose own EXTRA_INTENT is the ACTION_PICK.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        pick = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a picture the gallery has no row for leaves the button as it was
        Gallery.path = null;
        Drawable before = a.btnImage.getBackground();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        assertSame(before, a.btnImage.getBackground());
        Gallery.path = picture.getPath();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        // The button shows a bitmap 40 wide, the picture's width, and GL keeps the picture's 40×30
        // size.
        Bitmap shown = ((BitmapDrawable) a.btnImage.getBackground()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(40, GL.wImage);
        assertEquals(30, GL.hImage);

        // the quad's half width and height for each place mode on the portrait view
        float wide = (float) GL.hh / GL.ww * 40 / 30;
        GLSurfaceView.Renderer renderer = Host.surface();
        ToggleButton[] modes = {a.btnStretch, a.btnFitInside, a.btnFillZoom};
        float[][] halves = {{1, 1}, {1, 1 / wide}, {wide, 1}};
        for (int i = 0; i < 3; i++) {
            modes[i].performClick();
            renderer.onDrawFrame(null);
            // The first vertex of the background quad sits at minus half its width and minus half
            // its height, so its x and y read off the halves.
            assertArrayEquals(new float[]{-halves[i][0], -halves[i][1]}, Arrays.copyOf(GL.gBkgr, 2), 1e-5f);
        }
    }

    @Test
    public void saveWritesTheNextFrameAsJpegIntoThePhotoAlbum() throws Exception {
        MainActivity a = Host.launch();
        GLSurfaceView.Renderer renderer = Host.surface();
        File saved = new File(Environment.getExternalStorageDirectory(), "savedImage.jpg");
        // Deleting first ensures the file read below was written by this test.
        saved.delete();
        a.btnSave.performClick();
        // Save takes effect on the next drawn frame, which writes the file, records a MediaStore
        // insert and shows the confirmation dialog.
        renderer.onDrawFrame(null);
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // Every JPEG stream begins with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The new image is saved into your photo album", shadowOf(dialog).getMessage());

        // A second frame must not write the file again, so one Save gives one image.
        saved.delete();
        renderer.onDrawFrame(null);
        assertFalse(saved.exists());
    }

    @Test
    public void setWallpaperSetsTheNextFrame() throws Exception {
        MainActivity a = Host.launch();
        GLSurfaceView.Renderer renderer = Host.surface();
        a.btnSetWallpaper.performClick();
        // As with Save, the wallpaper comes from the next frame drawn, at the view's full ww×hh
        // size. It also leaves GL.useImage at 0.
        renderer.onDrawFrame(null);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(GL.ww, wallpaper.getWidth());
        assertEquals(GL.hh, wallpaper.getHeight());
        assertEquals("The new wallpaper is set !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, GL.useImage);
    }

    @Test
    public void infoPageShowsTheLegalTextAndItsLinksOpenMailOrBrowser() throws Exception {
        MainActivity a = Host.launch();
        a.btnInfo.performClick();
        assertEquals(View.VISIBLE, a.layLegalInfo.getVisibility());
        assertEquals("file:///android_asset/legalinfo.htm", shadowOf(a.wvLegalInfo).getLastLoadedUrl());
        assertTrue(shadowOf(a.wvMadeBy).getLastLoadData().data.contains("Made by"));
        // The \A delimiter makes next() return the whole asset, and the first href containing
        // "share" is the link tested below.
        String legal = new Scanner(a.getAssets().open("legalinfo.htm"), "UTF-8").useDelimiter("\\A").next();
        Matcher share = Pattern.compile("href=\"([^\"]*share[^\"]*)\"").matcher(legal);
        assertTrue(share.find());

        WebViewClient client = shadowOf(a.wvMadeBy).getWebViewClient();
        // The made-by page's client takes over a link to a .htm page and sends a mail to one
        // address built from that page's name and the link's host.
        assertTrue(client.shouldOverrideUrlLoading(a.wvMadeBy, "http://studio.example/SampleAuthor.htm"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"SampleAuthor@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The share link also sends a mail, but with no recipient, and the text names the app's
        // package.
        shadowOf(a.wvLegalInfo).getWebViewClient().shouldOverrideUrlLoading(a.wvLegalInfo, share.group(1));
        Intent shareMail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shareMail.getAction());
        assertNull(shareMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(shareMail.getStringExtra(Intent.EXTRA_TEXT).contains("eu.caltazo.textinflames"));

        // A link without a page opens the link itself with ACTION_VIEW.
        client.shouldOverrideUrlLoading(a.wvMadeBy, "http://studio.example");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://studio.example"), browser.getData());

        a.btnBack4Info.performClick();
        assertEquals(View.GONE, a.layLegalInfo.getVisibility());
    }

    @Test
    public void frameDrawsTheBackgroundQuadThenTheMovedTurnedAndScaledText() throws Exception {
        MainActivity a = Host.launch();
        GLSurfaceView.Renderer renderer = Host.surface();
        GL.colorBkgr = 0xFF336699;
        GL.tPlaceMode = 0;
        GL.moveX = GL.ww / 4f;
        GL.moveY = GL.rotateZ = GL.addedRotateZ = GL.rotateX_AroundY = GL.rotateY_AroundX = 0;
        GL.fontSize = 25;
        GL.scaleAdded = 2;
        renderer.onDrawFrame(null);

        // 54 floats are 6 vertices of 9 floats each, two triangles for the background quad.
        assertEquals(54, GL.idxB);
        // tPlaceMode 0 puts the first vertex at the corner (-1,-1) with z -99, followed by
        // colorBkgr's channels over 255 and then 0 and 1.
        assertArrayEquals(new float[]{-1, -1, -99, 0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1, 0, 1},
                Arrays.copyOf(GL.gBkgr, 9), 1e-6f);
        // The text's built vertex data must have been copied unchanged into the buffer handed to
        // GL.
        for (int i = 0; i < GL.idxV[0]; i++) assertEquals(GL.gTrianglesVD[i], GL.mTriangle1Vertices.get(i), 0);
        // The renderer's matrix is private, so reflection reads it.
        Field mvp = OpenGLRenderer.class.getDeclaredField("modelViewProjectionMatrix");
        mvp.setAccessible(true);
        float[] matrix = (float[]) mvp.get(renderer);
        // With every turn at 0, matrix[0] is the x scale reached from fontSize 25 and scaleAdded
        // 2. matrix[12] is the x shift: moveX = ww/4 over the half width ww/2 gives 0.5.
        assertEquals(0.2f, matrix[0], 1e-6f);
        assertEquals(0.5f, matrix[12], 1e-6f);

        // a burst started 350 ms ago is half way: the boxes fly out, and back once 700 ms are over
        float[] built = Arrays.copyOf(GL.gTrianglesVD, GL.idxV[0]);
        // kaBoomPhase 0 starts a burst. With its start put 350 ms back, the frame puts the phase
        // near 350/700 = 0.5.
        GL.kaBoomPhase = 0;
        GL.dtBoomStart = Calendar.getInstance().getTimeInMillis() - 350;
        renderer.onDrawFrame(null);
        assertEquals(0.5f, GL.kaBoomPhase, 0.1f);
        assertFalse(Arrays.equals(built, Arrays.copyOf(GL.gTrianglesVD, GL.idxV[0])));
        // Another 400 ms makes 750 ms, past 700, so the phase returns to -1 and the vertices match
        // the built ones again.
        GL.dtBoomStart -= 400;
        renderer.onDrawFrame(null);
        assertEquals(-1, GL.kaBoomPhase, 0);
        assertArrayEquals(built, Arrays.copyOf(GL.gTrianglesVD, GL.idxV[0]), 1e-5f);
    }
}
