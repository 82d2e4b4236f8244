package eu.caltazo.textinflames;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Android host's part for the start and the tests: launches MainActivity in Robolectric as
 * a new process would find it (no fonts loaded yet), runs its font task on a thread of its own and the
 * main looper while that works, delivers touches to the 3D view, and calls the renderer as
 * GLSurfaceView's GL thread would (that thread never gets a surface under Robolectric).
 */
final class Host {
    private static Runnable fontTask;

    static MainActivity start() {
        GL.arFonts.clear();
        GL.idxFont = 0;
        // the font task's background work waits until runFontTask, as on a busy device
        ShadowPausedAsyncTask.overrideExecutor(task -> fontTask = task);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void runFontTask() {
        if (fontTask != null) new Thread(fontTask).start();
        fontTask = null;
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity activity = start();
        waitForFonts(activity);
        return activity;
    }

    static void waitForFonts(MainActivity activity) throws InterruptedException {
        runFontTask();
        while (activity.taskFonts.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The renderer MainActivity set on its GLSurfaceView, after the surface is created and sized. */
    static GLSurfaceView.Renderer surface() throws ReflectiveOperationException {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(GL.mGLSurfaceView);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, GL.ww, GL.hh);
        return renderer;
    }

    /** One touch event on the 3D view; xy holds x, y of each finger. */
    static void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        GL.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
