/*
 * Starts the app under Robolectric with Host.launch, waits for every font, and draws one frame
 * through the renderer Host.surface fetches. It then renders the window's view tree into a bitmap,
 * saves it as target/start.png, and prints which pages show, the fonts loaded, the text, its
 * vertex count and the tip.
 */
package eu.caltazo.textinflames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on these machines, where Robolectric is its host: launches MainActivity, waits for
 * the fonts, draws one frame, saves the window as target/start.png and prints what shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch();
        Host.surface().onDrawFrame(null);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, and drawing through a Canvas
        // renders the view tree into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("main page: " + shown(activity.layMain) + ", settings page: " + shown(activity.laySettings)
                + ", info page: " + shown(activity.layLegalInfo) + ", progress panel: " + shown(activity.layProgress));
        System.out.println("fonts loaded: " + GL.arFonts.size() + " of " + GL.arFileIDs.length + ", current font: " + GL.fontName);
        // Each vertex takes 9 floats, so idxV[0]/9 is the number of vertices.
        System.out.println("text: \"" + GL.txt + "\", 3D vertices: " + GL.idxV[0] / 9);
        System.out.println("tip: " + activity.lblTips.getText());
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Any visibility other than VISIBLE, INVISIBLE included, reads as "hidden".
     */
    static String shown(View page) {
        return page.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
