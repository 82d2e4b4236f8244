/*
 * Runs the single screen of a 3D text app. It wires the buttons and toggles to settings kept in
 * static GL fields, turns one- and two-finger gestures on a GLSurfaceView into move, tilt, rotate
 * and scale values, and builds a colour-picker grid and a list of font previews. Text typed into
 * tvText goes through calculateText, which reads letter outlines, turns lines and curves into
 * chained segments, slices them into horizontal bands, offsets them for each depth level and
 * writes six-vertex faces for the boxes joining levels into GL vertex arrays. onCreate must run
 * first, since it stores the screen size that the picker, the surface and the progress panel are
 * sized from. calculateText needs a loaded font, so its callers check that GL.idxFont is below
 * GL.arFonts.size().
 */
package eu.caltazo.textinflames;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Besides the views, the activity keeps the touch-gesture state and scratch arrays used while
 * building geometry; most drawing state lives in static GL fields that these methods read and
 * write.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set to the running instance in onCreate, so it is null until then; gives static access to
     * this activity.
     */
    public static MainActivity mainActivity = null;
    TaskFonts taskFonts = null;    
    /**
     * Set after a two-finger release so the next one-finger event takes a new start point instead
     * of adding a jump from the old GL.x0/GL.y0.
     */
    boolean retakeXY = false;
    /**
     * Scratch points for sampling one curve in calculateText: index 0 is the curve start and
     * indexes 1..RealParts are the samples, so RealParts + 1 entries are written per curve.
     */
    float Px[] = new float[10];
    float Py[] = new float[10];
    /**
     * Explosion origin that calcBoomPhase subtracts from each box centre; they start at 0 and no
     * method in this class assigns them.
     */
    float bx = 0;
    float by = 0;
    float bz = 0;
    /**
     * Built in onCreate with the app-indexing API added.
     */
    private GoogleApiClient client;

    ListView lvFonts;

    Button btnSettings;
    Button btnSetWallpaper;
    Button btnSave;
    ImageButton btnInfo;
    ImageButton btnBack4Settings;
    ToggleButton btnMove;
    ToggleButton btnRotate;
    ToggleButton btnDeflate;
    ToggleButton btnNoChange;
    ToggleButton btnSymmetric;
    ToggleButton btnInflate;
    ToggleButton btnStretch;
    ToggleButton btnFitInside;
    ToggleButton btnFillZoom;
    ImageButton btnImage;
    ImageButton btnBack4Info;
    Button btnBkgrColor;
    Button btnColor1;
    Button btnColor2;
    Button btnTextReady;
    Button btnLoad10Fonts;
    
    Button btnEnough;
    Button btnCenterText;
    
    TableLayout layFonts;
    RelativeLayout layLegalInfo;
    RelativeLayout layMain;
    RelativeLayout laySettings;
    RelativeLayout layProgress;
    RelativeLayout layColorPicker;
    RelativeLayout layBkgrColors; 
    RelativeLayout layBkgrColor;
    RelativeLayout layColor1; 
    RelativeLayout layColor2;    
    
    ProgressBar progressBar;
    ProgressBar progressCircle;
    TextView lblTips;
    TextView lblLoading;
    
    EditText tvText;

    WebView wvMadeBy;
    WebView wvLegalInfo;

    /**
     * Closing the colour picker here means the settings page opens with the picker hidden even if
     * it was left open; the main layout stays as it is.
     */
    void onSettings(){ // show the settings page
        laySettings.setVisibility(View.VISIBLE); 
        layColorPicker.setVisibility(View.GONE); 
    }    
    /**
     * Order matters here: the screen size goes into GL.ww/GL.hh before prepareColors and the
     * surface and panel layout use it, the toggles are synced to the current GL modes before any
     * touch arrives, and the GLSurfaceView is created, configured and given a renderer before it
     * is added to layMain.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        setContentView(R.layout.activity_main);
        mainActivity = this;
        // Full display size in pixels; it becomes the surface size, the move limits in the touch
        // handler and the basis for the picker cell and font row sizes.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        GL.ww = size.x;
        GL.hh = size.y;
        btnSettings = (Button)  findViewById(R.id.btnSettings);
        btnSave     = (Button)  findViewById(R.id.btnSave);   
        btnInfo = (ImageButton) findViewById(R.id.btnInfo);

        btnMove     = (ToggleButton) findViewById(R.id.btnMove); 
        btnRotate   = (ToggleButton) findViewById(R.id.btnRotate);   
        btnDeflate  = (ToggleButton) findViewById(R.id.btnDeflate);         
        btnNoChange = (ToggleButton) findViewById(R.id.btnNoChange);         
        btnSymmetric= (ToggleButton) findViewById(R.id.btnSymmetric);         
        btnInflate  = (ToggleButton) findViewById(R.id.btnInflate);        
        btnStretch  = (ToggleButton) findViewById(R.id.btnStretch);
        btnFitInside= (ToggleButton) findViewById(R.id.btnFitInside);
        btnFillZoom= (ToggleButton) findViewById(R.id.btnFillZoom);
        btnBkgrColor= (Button) findViewById(R.id.btnBkgrColor);
        btnColor1   = (Button) findViewById(R.id.btnColor1);
        btnColor2   = (Button) findViewById(R.id.btnColor2);        
        layFonts    = (TableLayout) findViewById(R.id.layFonts);

        tvText      = (EditText) findViewById(R.id.tvText);
        btnLoad10Fonts= (Button) findViewById(R.id.btnLoad10Fonts);
        
        btnBack4Settings = (ImageButton) findViewById(R.id.btnBack4Settings);
        btnImage    = (ImageButton) findViewById(R.id.btnImage);
        btnTextReady= (Button) findViewById(R.id.btnTextReady);

        layMain     = (RelativeLayout) findViewById(R.id.layMain);
        laySettings = (RelativeLayout) findViewById(R.id.laySettings);
        layLegalInfo= (RelativeLayout) findViewById(R.id.layLegalInfo);

        layColorPicker= (RelativeLayout) findViewById(R.id.layColorPicker);
        layBkgrColors = (RelativeLayout) findViewById(R.id.layBkgrColors);
        layBkgrColor  = (RelativeLayout) findViewById(R.id.layBkgrColor );
        layColor1     = (RelativeLayout) findViewById(R.id.layColor1    );
        layColor2     = (RelativeLayout) findViewById(R.id.layColor2    );
        
        progressCircle = (ProgressBar) findViewById(R.id.progressCircle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        layProgress = (RelativeLayout) findViewById(R.id.layProgress);
        lblLoading = (TextView) findViewById(R.id.lblLoading);
        
        btnEnough = (Button) findViewById(R.id.btnEnough);
        btnBack4Info = (ImageButton) findViewById(R.id.btnBack4Info);

        wvMadeBy    = (WebView) findViewById(R.id.wvMadeBy);
        wvLegalInfo    = (WebView) findViewById(R.id.wvLegalInfo);
        btnCenterText  = (Button) findViewById(R.id.btnCenterText);
        btnSetWallpaper= (Button) findViewById(R.id.btnSetWallpaper);
        lblTips   = (TextView) findViewById(R.id.lblTips);
        
        
        // The keyboard stays closed when the window opens; hideKeyboard closes it again after
        // editing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnSettings.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onSettings(); }});
        btnBack4Settings.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
            // Text and font changes take effect when leaving settings, once a font is loaded.
            if( GL.idxFont < GL.arFonts.size() ) calculateText();
            // The keyboard is closed before the settings layout is hidden, while the text field
            // still has a window token.
            hideKeyboard();
            laySettings.setVisibility(View.GONE); layMain.setVisibility(View.VISIBLE); 
        }});
        btnTextReady.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            hideKeyboard();
        }});
        
        // Move/Rotate decide what a one-finger drag does; the four shape toggles pick depth
        // offsets (0 to 3) and the last three pick a placement mode (0 to 2); each change* method
        // also unchecks the other toggles of its group.
        btnMove.setOnClickListener(new View.OnClickListener()     { public void onClick(View v) { changeMoveRotate(0); }});
        btnRotate.setOnClickListener(new View.OnClickListener()   { public void onClick(View v) { changeMoveRotate(1); }});
        btnDeflate.setOnClickListener(new View.OnClickListener()  { public void onClick(View v) { changeShapeOffset(0); }});
        btnNoChange.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { changeShapeOffset(1); }});
        btnSymmetric.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { changeShapeOffset(2); }});
        btnInflate.setOnClickListener(new View.OnClickListener()  { public void onClick(View v) { changeShapeOffset(3); }});
        btnStretch.setOnClickListener(new View.OnClickListener()  { public void onClick(View v) { changePlaceMode(0); }});
        btnFitInside.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {  changePlaceMode(1); }});
        btnFillZoom.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {  changePlaceMode(2); }});
        
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // Save and Set Wallpaper only store 1 or 2 in GL.useImage and request a redraw;
                // they do no file or wallpaper work in this class.
                GL.useImage= 1;
                GL.setNeedsRedraw(true);
                
            }
        });
        btnSetWallpaper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                GL.useImage= 2;
                
                GL.setNeedsRedraw(true); 
                
            }
        });
        
        // Every listed button gets no transformation method, so labels are shown as written rather
        // than in capitals, and zero padding so short labels fit the small buttons.
        final Button[] arButtons = new Button[] {
            btnSettings,     btnSave,     btnSetWallpaper,     
            btnMove,   btnRotate,    btnDeflate,   btnNoChange, btnSymmetric,  btnInflate,
            btnStretch, btnFitInside, btnFillZoom,
            
            btnBkgrColor, btnColor1,  btnColor2,
            btnTextReady, btnEnough, btnLoad10Fonts,
            btnCenterText
        };
        for( Button btn : arButtons ) {btn.setTransformationMethod(null);   btn.setPadding(0, 0, 0, 0);    }
        
        // Syncs the toggle states with the modes already in GL; changeShapeOffset also fills
        // GL.dd, which calculateText needs for the offset levels.
        changeMoveRotate(GL.tMoveRotate);
        changeShapeOffset(GL.tShapeOffset);
        changePlaceMode(GL.tPlaceMode);
        btnImage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickImage(); }});
        btnBkgrColor.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onChooseBkgrColor(); }});
        btnColor1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onChooseTextColor1(); }});
        btnColor2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onChooseTextColor2(); }});
        
        
        
        // reset position, rotation and size of the text
        btnCenterText.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
            // 26 is the starting size; scaleAdded 1 and addedRotateZ 0 clear any half-finished
            // pinch so the next release folds nothing in.
            GL.fontSize = 26.0f;
            GL.scaleAdded = 1.0f;
            GL.startRotateZ = 0.0f;
            GL.addedRotateZ = 0.0f;
            GL.rotateX_AroundY = 0.0f;
            GL.rotateY_AroundX = 0.0f;
            GL.rotateZ = 0.0f;
            GL.moveY = 0.0f;
            GL.moveX = 0.0f;
            
            // Writes -1 to the explosion phase, a different value from the 0 that a double tap
            // writes to start one.
            GL.kaBoomPhase = -1f;
        }});
        
        btnInfo.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
                layLegalInfo.setVisibility(View.VISIBLE);
            }
        });
        btnBack4Info.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { layLegalInfo.setVisibility(View.GONE); }});
        // Inline page whose links are routed through MyWebClient rather than followed inside the
        // WebView.
        wvMadeBy.loadData("<html><body>Made by <a href=http://studio.example/SampleAuthor.htm>Sample Author</a> @ <a href=http://studio.example>Sample Studio</a> </body></html>", "text/html; charset=utf-8", "UTF-8");
        wvMadeBy.setWebViewClient(new MyWebClient());
        wvMadeBy.setLongClickable(false);
        // Consuming the long click (returning true) stops the WebView from starting text selection
        // on a long press.
        wvMadeBy.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return true; }});

        
        
        // The legal page is loaded from the app's bundled assets; its links go through MyWebClient
        // too.
        wvLegalInfo.loadUrl("file:///android_asset/legalinfo.htm");
        wvLegalInfo.setWebViewClient(new MyWebClient());
        wvLegalInfo.setLongClickable(false);
        wvLegalInfo.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return true; }});
        
        
        // Font loading starts straight away. Enough cancels the running task, and Load more starts
        // a new TaskFonts and shows the progress panel again.
        taskFonts = new TaskFonts();        taskFonts.execute(new String[]{ "" });
        btnEnough.setOnClickListener(new View.OnClickListener() { public void onClick( View v) { taskFonts.cancel(true); }});
        
        btnLoad10Fonts.setOnClickListener(new View.OnClickListener() { public void onClick( View v) { taskFonts = new TaskFonts(); taskFonts.execute(new String[]{ "" }); layProgress.setVisibility(View.VISIBLE); }});
       
        // Needs GL.ww from above, since the picker cells are sized from the screen width.
        prepareColors();
        // The three colour buttons show the colours currently held in GL.
        btnBkgrColor.setBackgroundColor(GL.colorBkgr);
        btnColor1.setBackgroundColor(GL.color1);
        btnColor2.setBackgroundColor(GL.color2);
        
        
        // ==== 
        GL.mGLSurfaceView = new GLSurfaceView(this);
        GL.mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) {
        // Taking % 256 keeps the low byte and drops the pointer index packed into the higher bits,
        // so a second finger going down reads as 5 whichever index it has.
        int action = event.getAction() % 256; // 0 - press, 1 - release, 2 - motion; 5 - second press, 6 - second release
        int taps = event.getPointerCount();


        float X0 = MotionEventCompat.getX(event,  0);
        float Y0 = MotionEventCompat.getY(event,  0);
        // The second pointer is read only when present; asking for index 1 with one finger down
        // would be out of range.
        float X1 = (taps < 2 ? 0.0f : MotionEventCompat.getX(event,  1));
        float Y1 = (taps < 2 ? 0.0f : MotionEventCompat.getY(event,  1));
        
        Log.e("event => ", "taps:"+taps+", action:"+action+", ( x0:"+ ((int) X0) + ", y0:"+((int) Y0) + "),  x1:"+ ((int) X1) + ", y1:"+((int) Y1));
        // Any release with one or two pointers folds the gesture's scale into fontSize and its
        // angle into rotateZ. Example: fontSize 26 and scaleAdded 1.5 give 39. For a two-finger
        // release the later block runs again, but by then the factors are 1 and 0, so nothing
        // changes twice.
        if( taps <= 2 && ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ) ) {
            GL.fontSize *= GL.scaleAdded;
            GL.scaleAdded= 1.0f;
            GL.rotateZ  += GL.addedRotateZ;
            GL.startRotateZ = GL.addedRotateZ;
            GL.addedRotateZ= 0.0f;
        }
        if( taps == 1 ) {
            // One finger: a press, or the first event after a pinch, only records the start point,
            // so the first move adds no jump.
            if( retakeXY || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ) { GL.x0 = MotionEventCompat.getX(event,  0); GL.y0 = MotionEventCompat.getY(event,  0); retakeXY = false; } else 
            
                if( action == MotionEvent.ACTION_MOVE ) { // move
                    
                    float x0 = MotionEventCompat.getX(event,  0);
                    float y0 = MotionEventCompat.getY(event,  0);
                    if( GL.tMoveRotate == 0 ) {// move
                        // Move mode adds the finger's step to the offset, clamped to plus or minus
                        // the screen size. Example: ww 1080, moveX 1000 and a 200 px step give
                        // 1080.
                        GL.moveX = Math.max(-GL.ww, Math.min(GL.ww, GL.moveX + x0 - GL.x0 ));
                        GL.moveY = Math.max(-GL.hh, Math.min(GL.hh, GL.moveY + y0 - GL.y0 ));
                    }
                    else {
                        // Tilt mode turns the drag vector by the angle that GL.rad gives for
                        // -rotateZ, so a drag acts in the text's own rotated frame rather than in
                        // screen axes.
                        float dx = x0 - GL.x0;
                        float dy = y0 - GL.y0;
                        float Lz = -GL.rad(GL.rotateZ);
                        float cL = (float)Math.cos(Lz);
                        float sL = (float)Math.sin(Lz);
                        float dx2 =  dx * cL + dy * sL;
                        float dy2 = -dx * sL + dy * cL ;
                        // Pixels of drag are added directly as degrees of tilt; clamping to ±90
                        // keeps the text from turning past edge-on.
                        GL.rotateX_AroundY = Math.max(-90.f, Math.min(90.f, GL.rotateX_AroundY + dx2) );
                        GL.rotateY_AroundX = Math.max(-90.f, Math.min(90.f, GL.rotateY_AroundX + dy2) );
                    }
                    // The last point becomes the new anchor, so each move adds only the step since
                    // the previous event.
                    GL.x0 = x0; 
                    GL.y0 = y0; 
                    GL.setNeedsRedraw(true); 
                    
                } else  if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ) {// 1 - release, 6 - release second (for scale)
                            
                    // A release within 300 ms of the previous one-finger release counts as a
                    // double tap and starts the explosion at phase 0. Example: releases at 1000 ms
                    // and 1250 ms differ by 250, so the explosion starts. The time is stored in
                    // both branches, so the end of a drag also counts as a first tap.
                    long dtLastHit = Calendar.getInstance().getTimeInMillis();
                    
                    if ((dtLastHit - GL.dtLastHit) <= 300) {
                        Log.e("TAP:", "detected");
                        GL.kaBoomPhase = 0.0f;
                        GL.dtLastHit = dtLastHit;
                        GL.dtBoomStart = dtLastHit;
                        GL.setNeedsRedraw(true);
                    } else {            
                        Log.e("PAN:", "ended");
                        GL.setNeedsRedraw(true);
                        GL.dtLastHit = dtLastHit;
                    }
                    
                    // The tips label goes away after the first finger lift.
                    lblTips.setVisibility(View.GONE);
                }
            
        } else 
        if( taps >= 2 ) {
            // 0 - press, 1 - release, 2 - motion; 5 - second press, 6 - second release
            if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ) {
                GL.x0 = MotionEventCompat.getX(event,  0);
                GL.y0 = MotionEventCompat.getY(event,  0);
                GL.x1 = MotionEventCompat.getX(event,  1);
                GL.y1 = MotionEventCompat.getY(event,  1);
                
                // Angle in degrees of the line from finger 0 to finger 1. Y is negated because
                // screen y grows downward, 180 is added when finger 1 is left of finger 0 to cover
                // the full circle, and vertical lines are handled apart to avoid dividing by zero.
                // Example: (0,100) to (100,0) gives atan(1) = 45°.
                GL.startRotateZ = (float)( (GL.x0 == GL.x1 ? (GL.y0 == GL.y1 ? 0 : (GL.y0 > GL.y1 ? Math.PI/2 : -Math.PI/2)) : Math.atan((GL.y0 - GL.y1)/(GL.x1 - GL.x0))) * (180/Math.PI) + (GL.x1 < GL.x0 ? 180 : 0) );
                GL.scaleAdded = 1.0f;
                GL.setNeedsRedraw(true); 
                
            } else
                if( action == MotionEvent.ACTION_MOVE ) { // move
                    float x0 = MotionEventCompat.getX(event,  0);
                    float y0 = MotionEventCompat.getY(event,  0);
                    float x1 = MotionEventCompat.getX(event,  1);
                    float y1 = MotionEventCompat.getY(event,  1);
                    // Same angle formula on the current points, minus the start angle. Example:
                    // start 45°, fingers now at 90°, so addedRotateZ is 45 until release folds it
                    // into rotateZ.
                    GL.addedRotateZ = (float)( (x0 == x1 ? (y0 == y1 ? 0 : (y0 > y1 ? Math.PI/2 : -Math.PI/2)) : Math.atan((y0 - y1)/(x1 - x0))) * (180/Math.PI) + (x1 < x0 ? 180 : 0) - GL.startRotateZ ); 
                    // Scale is the current finger distance over the starting distance, clamped to
                    // 0.1–5. Example: fingers 100 px apart at the start and 150 px now give 1.5.
                    GL.scaleAdded = (float)Math.max(0.1, Math.min(5.0, Math.sqrt( 
                            ((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)) / 
                            ((GL.x1 - GL.x0)*(GL.x1 - GL.x0) + (GL.y1 - GL.y0) * (GL.y1 - GL.y0)) ) ));
                    GL.setNeedsRedraw(true);
                } else 
                    if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ) { // release
                        
                        // Folds the pinch into fontSize and rotateZ and zeroes the pending parts,
                        // so the next pinch starts from the new size and angle.
                        GL.fontSize *= GL.scaleAdded;
                        GL.scaleAdded= 1.0f;
                        GL.rotateZ += GL.addedRotateZ;
                        GL.addedRotateZ= 0.0f;
                        GL.setNeedsRedraw(true);
                        // The finger still down may have moved since its position was recorded, so
                        // the next one-finger event must re-anchor.
                        retakeXY = true;
                        if( action == MotionEvent.ACTION_POINTER_UP ) {
                            GL.x0 = MotionEventCompat.getX(event,  1);
                            GL.y0 = MotionEventCompat.getY(event,  1);
                            GL.dMoved = 0;
                        } 
                        else if( action == MotionEvent.ACTION_UP ) {
                            GL.x0 = MotionEventCompat.getX(event,  0);
                            GL.y0 = MotionEventCompat.getY(event,  0);
                            GL.dMoved = 0;
                        }
                        lblTips.setVisibility(View.GONE);
                    }
        }
        // Returning true consumes every event, so the surface keeps getting the move and release
        // events of a gesture.
        return true;
    }});

        // OpenGL ES 2 context with 8 bits per colour channel and alpha, a 16-bit depth buffer and
        // no stencil, matching the RGBA_8888 surface format below.
        GL.mGLSurfaceView.setEGLContextClientVersion(2);
        GL.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        GL.mGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
                
        GL.mGLSurfaceView.setRenderer(new OpenGLRenderer());


        // Keeps the GL surface below the window, so the buttons in layMain can draw over it.
        GL.mGLSurfaceView.setZOrderOnTop(false);


        // Index 0 makes the surface the bottom child, beneath the controls already in layMain.
        layMain.addView(GL.mGLSurfaceView, 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) GL.mGLSurfaceView.getLayoutParams();
        // The surface is sized to the full display in pixels, the same size stored in GL.ww and
        // GL.hh.
        lp.width = GL.ww;
        lp.height= GL.hh;
        GL.mGLSurfaceView.setLayoutParams(lp);
        
        lp = (RelativeLayout.LayoutParams) layProgress.getLayoutParams();
        // One third of the width with a left margin of one third centres the panel. Example: ww
        // 1080 gives width 360 and margin 360.
        lp.width = GL.ww/3;
        lp.leftMargin = lp.width;
        layProgress.setLayoutParams(lp);
        
        OpenGLRenderer.setupTexture();
        
    }
    
    
    @Override public void onPause() {
        super.onPause();
        // GLSurfaceView must be told when the activity pauses and resumes, so it can stop and
        // restart its render thread and rebuild its GL context.
        GL.mGLSurfaceView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        GL.mGLSurfaceView.onResume();
    }
    
    /**
     * Builds a 12 by 9 grid: each column starts from GL.mainColors[x], and the rows run from
     * darker (y = -4) to lighter (y = +4). Each cell is a white frame with id index + 1000 around
     * a button with id index. Both share one listener, and id % 1000 gives the same index for
     * either, which also indexes GL.colors.
     */
    void prepareColors(){
        int wh;
        View.OnClickListener ocl = new View.OnClickListener() { public void onClick(View v) { onColorHit(v.getId() % 1000); }};
        RelativeLayout.LayoutParams lpRL = (RelativeLayout.LayoutParams) layBkgrColors.getLayoutParams();
            // The picker is placed just below the background-colour row.
            int dy = lpRL.topMargin + lpRL.height;
            // Cell size is 90% of a twelfth of the width, with the grid centred. Example: ww 1080
            // gives wh 81, a grid 972 wide and a left margin of 54.
            wh = (int)((GL.ww/12) * 0.9);
            lpRL = (RelativeLayout.LayoutParams) layColorPicker.getLayoutParams();
            lpRL.leftMargin = (GL.ww - wh * 12)/2;
            lpRL.topMargin = dy;
            lpRL.width = wh*12;
            lpRL.height= wh*9;
            layColorPicker.setLayoutParams(lpRL);
        
        for(int x = 0; x < 12; x++) for(int y = -4; y <= 4; y++) {
            int color = GL.mainColors[x];
                int r = (color >> 16) & 255;
                int g = (color >>  8) & 255;
                int b = (color      ) & 255;
                // For y ≥ 0 each channel moves y/5 of the way toward 255; for y < 0 it moves |y|/5
                // of the way toward 0. Example: r 200 gives 222 at y = 2 and 120 at y = -2. At ±4
                // it only reaches 4/5 of the way.
                int r2 = r + ((y >= 0 ? 255-r : r) * y)/5;
                int g2 = g + ((y >= 0 ? 255-g : g) * y)/5;
                int b2 = b + ((y >= 0 ? 255-b : b) * y)/5;
                // Because ±4 stops at 4/5, the top-left cell is set to pure black and the
                // bottom-right to pure white.
                if( x == 0 && y == -4 ) r2 = g2 = b2 = 0;
                else if( x == 11 && y == 4) r2 = g2 = b2 = 255;
                RelativeLayout rlK = new RelativeLayout(this);Button btnK = null;
                // Frame ids are 1000–1107 and button ids are 0–107, so the two sets never overlap
                // and showPickedColor can find frames by id.
                rlK.setId( ((y + 4) * 12 + x) + 1000 );
                layColorPicker.addView(rlK);
                rlK.setBackgroundColor(Color.WHITE); 
                lpRL = (RelativeLayout.LayoutParams) rlK.getLayoutParams();
                    lpRL.leftMargin= x * wh;
                    lpRL.topMargin = (y + 4) * wh;
                    lpRL.width = wh;
                    lpRL.height= wh;
                rlK.setLayoutParams(lpRL);
                
                rlK.setBackgroundColor(Color.WHITE); 
                btnK = new Button(this);
                rlK.addView(btnK);
                lpRL = (RelativeLayout.LayoutParams) btnK.getLayoutParams();
                    lpRL.leftMargin = 1;
                    lpRL.topMargin  = 1;
                    // The button is inset 1 px on each side, leaving a 1 px frame border that
                    // showPickedColor paints black to mark the chosen colour.
                    lpRL.height = lpRL.width = wh - 2;
                    btnK.setLayoutParams(lpRL);
                btnK.setId( ((y + 4) * 12 + x) );
                
                // Stored as an opaque ARGB int, the same form the colour buttons and GL colour
                // fields use. Example: r2 222, g2 0, b2 0 gives 0xFFDE0000.
                GL.colors[ (y + 4) * 12 + x ] = (0xff000000) + (r2 << 16) + (g2 << 8) + b2;
                btnK.setBackgroundColor(Color.rgb(r2, g2, b2)); 
                rlK.setOnClickListener(ocl);
                btnK.setOnClickListener(ocl);
        }
    }
    /**
     * GL.idxSelectingColor, set by the three onChoose methods, picks which target gets the colour:
     * 0 is the background, 1 and 2 are the two text colours, and any other value changes nothing.
     */
    void onColorHit(int tag){
        if( GL.idxSelectingColor == 0 ) {
            btnBkgrColor.setBackgroundColor(GL.colors[tag]); GL.colorBkgr= GL.colors[tag]; showPickedColor(GL.colorBkgr);
        } else
        if( GL.idxSelectingColor == 1 ) {
          btnColor1.setBackgroundColor(GL.colors[tag]);    GL.color1 = GL.colors[tag];  showPickedColor(GL.color1);
        } else 
        if( GL.idxSelectingColor == 2 ) { 
          btnColor2.setBackgroundColor(GL.colors[tag]);    GL.color2 = GL.colors[tag];  showPickedColor(GL.color2);
        }
    }
    /**
     * Frames every cell whose stored colour equals the given one, so equal shades in two columns
     * are both marked and a colour not in the grid marks none. It needs the frames built by
     * prepareColors.
     */
    void showPickedColor(int color){
        for(int x = 0; x < 12; x++) for(int y = -4; y <= 4; y++) {
            RelativeLayout rlK = (RelativeLayout) layColorPicker.findViewById( (((y + 4) * 12) + x) + 1000 );      
            rlK.setBackgroundColor( GL.colors[ (y + 4) * 12 + x ] == color ? Color.BLACK : Color.WHITE );
        }
    }
    
    /**
     * Toggles the picker. A press on any colour button while it is open closes it but still
     * retargets idxSelectingColor. The font list is disabled while the picker is shown, and a
     * black frame marks the button being edited.
     */
    void onChooseBkgrColor(){
        boolean show = (layColorPicker.getVisibility() != View.VISIBLE); 
        layColorPicker.setVisibility(show ? View.VISIBLE : View.GONE); 
        layFonts.setEnabled(!show); // enabled
        GL.idxSelectingColor = 0; 
        layBkgrColor.setBackgroundColor(show ? Color.BLACK : Color.WHITE);
        layColor1.setBackgroundColor(Color.WHITE);
        layColor2.setBackgroundColor(Color.WHITE);
        showPickedColor(GL.colorBkgr);
    }
    void onChooseTextColor1(){
        boolean show = (layColorPicker.getVisibility() != View.VISIBLE); 
        layColorPicker.setVisibility(show ? View.VISIBLE : View.GONE); 
        layFonts.setEnabled(!show); // enabled
        GL.idxSelectingColor = 1;
        layBkgrColor.setBackgroundColor(Color.WHITE);
        layColor1.setBackgroundColor(show ? Color.BLACK : Color.WHITE);
        layColor2.setBackgroundColor(Color.WHITE);
        showPickedColor(GL.color1);
    }
    void onChooseTextColor2(){
        boolean show = (layColorPicker.getVisibility() != View.VISIBLE); 
        layColorPicker.setVisibility(show ? View.VISIBLE : View.GONE); 
        layFonts.setEnabled(!show); // enabled
        GL.idxSelectingColor = 2;
        layBkgrColor.setBackgroundColor(Color.WHITE);
        layColor1.setBackgroundColor(Color.WHITE);
        layColor2.setBackgroundColor(show ? Color.BLACK : Color.WHITE);
        showPickedColor(GL.color2);
    }
    
    /**
     * Works like a radio group: 0 is move and 1 is tilt, and the touch handler reads
     * GL.tMoveRotate on each drag.
     */
    void changeMoveRotate(int idx){
        GL.tMoveRotate = idx;
        btnMove.setChecked(  idx == 0);
        btnRotate.setChecked(idx == 1);
    }
    void changeShapeOffset(int idx){
        // The index is stored first, and the checks below make exactly one toggle appear pressed
        // for values 0 to 3.
        GL.tShapeOffset = idx;
        btnDeflate.setChecked( idx == 0);
        btnNoChange.setChecked(idx == 1);
        btnSymmetric.setChecked(idx == 2);
        btnInflate.setChecked( idx == 3);
        // Writes depth offsets for levels 1 to 3 into GL.dd (index 0 is not written).
        // calculateText shifts each level's outline sideways by GL.dd[level], with the sign
        // flipped when GL.hasReverseShape is set. Example: Symmetric gives +1 at level 1 and -1 at
        // levels 2 and 3.
        if( GL.tShapeOffset  == 0 ) { GL.dd[1] =  2.0f;    GL.dd[2] =  0.0f;    GL.dd[3] =  0.0f; } else
        if( GL.tShapeOffset  == 1 ) { GL.dd[1] =  0.0f;    GL.dd[2] =  0.0f;    GL.dd[3] =  0.0f; } else
        if( GL.tShapeOffset  == 2 ) { GL.dd[1] =  1.0f;    GL.dd[2] = -1.0f;    GL.dd[3] = -1.0f; } else
        if( GL.tShapeOffset  == 3 ) { GL.dd[1] =  0.0f;    GL.dd[2] = -2.0f;    GL.dd[3] = -2.0f; }
    }
    /**
     * Same radio pattern, for placement modes 0 to 2 kept in GL.tPlaceMode.
     */
    void changePlaceMode(int idx){
        GL.tPlaceMode = idx;
        btnStretch.setChecked(idx == 0);
        btnFitInside.setChecked(idx == 1);
        btnFillZoom.setChecked(idx == 2);
    }
    
    void hideKeyboard(){
        // Uses the text field's window token, so the keyboard is closed for the window holding the
        // editor.
        InputMethodManager imm = (InputMethodManager)tvText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvText.getWindowToken(), 0);
    }
    
    /**
     * Opens a gallery pick for external images inside a chooser, and that chooser is wrapped in a
     * second one when started. onActivityResult does not check request code 1, so any OK result
     * with data is taken as an image pick.
     */
    void pickImage() {
        
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        Intent chooser = Intent.createChooser(galleryIntent, "Choose image for background texture");
        
        Intent[] extraIntents = new Intent[]{galleryIntent};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
    
        startActivityForResult(Intent.createChooser(chooser,"Select image for background texture"), 1);
        
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Reads the file path from the DATA column and shows the image on the button
                // before the texture is set up again. A picture with no readable file is ignored.
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                if (cursor == null) return;
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // The path is null when there is no row or no DATA column; the decode check below
                // then ends the method.
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                Bitmap mBitmap = BitmapFactory.decodeFile(picturePath);
                if (mBitmap == null) return;
                final Resources res = getResources();
                Drawable myImage = new BitmapDrawable(res, mBitmap);
                // The picked image appears on the image button before setupTexture runs again.
                btnImage.setBackground(myImage);
                OpenGLRenderer.setupTexture();
            }
    }
    
    public void onFontHit(int i) {
        // Every view of a font row has an id from k*10+1 to k*10+4, so dividing by 10 gives the
        // font index. Example: id 23 selects font 2.
        GL.idxFont = i/10;
        GL.fontName = GL.arFonts.get(GL.idxFont).windowsName;
        Log.i("Info", "hit: "+i);
        // Calling with 1.0 takes the finished branch, which moves the check mark and rebuilds the
        // text with the new font.
        refreshData(1.0f);
    }
    
    /**
     * Below 1 it only updates the loading count and the bar (0.42 shows 42). At 1 or more it hides
     * the progress panel, shows Load more while some font files are not yet loaded, rebuilds the
     * selected font's text and adds or updates one row per loaded font. Rows are found again by
     * id, so repeated calls add only new fonts and move the check mark.
     */
    public void refreshData(float progress) {
        if( progress < 1 ) {
            lblLoading.setText("Loading fonts:\n"+GL.arFonts.size()+" / " + GL.arFileIDs.length);
            progressBar.setProgress( (int) (progress * 100) );
        } else {
            layProgress.setVisibility(View.GONE);
            btnLoad10Fonts.setVisibility(GL.arFonts.size() < GL.arFileIDs.length ? View.VISIBLE : View.GONE);
            lblTips.setText("Tip: Like in the 'map' app use fingers\n" +
                "to Move, Rotate and Scale text on screen.\n" +
                "Choose fonts on 'Settings' page."
            );
            lblTips.setVisibility(View.VISIBLE);
            if( GL.idxFont < GL.arFonts.size() ) {
                GL.fontName = GL.arFonts.get(GL.idxFont).windowsName;
                // Runs before changeShapeOffset and calculateText, which reads GL.hasReverseShape
                // when offsetting the outline.
                GL.checkFontIfReverse();
                changeShapeOffset(GL.tShapeOffset);
                calculateText();
            }
            View.OnClickListener ocl = new View.OnClickListener() { public void onClick( View v ){ onFontHit( v.getId() ); } };
            // Each font row is a fifteenth of the screen height. Example: hh 1920 gives 128 px
            // rows.
            int h1 = GL.hh / 15;
            for(int k = 0; k < GL.arFonts.size(); k++){
                Font f = GL.arFonts.get(k);
                // Ids per font: k*10+1 row, +2 inner layout and label (they share it), +3 preview,
                // +4 check image; only +1 and +4 are looked up.
                TableRow tr = (TableRow) layFonts.findViewById(k * 10 + 1); // RowID
                if( tr != null ) {
                    ImageView iv = (ImageView) layFonts.findViewById(k * 10 + 4);
                    // Resource 0 clears the image, so only the selected font shows a check.
                    iv.setImageResource(GL.idxFont == k ? R.drawable.check_15 : 0 );
                } else {
                    tr = new TableRow (this);
                    tr.setId(k * 10 + 1); // RowID
                    
                    layFonts.addView(tr);
                    tr.setBackgroundColor(Color.DKGRAY);
                    tr.setLayoutParams(new LinearLayout.LayoutParams(GL.ww, h1));
                    RelativeLayout rl = new RelativeLayout(this);
                    rl.setId(k * 10 + 2);
                    tr.addView(rl);
                    ViewGroup.LayoutParams lp = rl.getLayoutParams(); lp.width = GL.ww;    lp.height = h1;  rl.setLayoutParams(lp);
                    rl.setBackgroundColor(Color.DKGRAY);
                    rl.setPadding(1, 1, 1, 1);
                    Demo2D demo = new Demo2D(this, f);
                    demo.setId(k * 10 + 3); // DemoID
                    demo.setBackgroundColor(Color.WHITE);
                    rl.addView(demo);
                    lp = demo.getLayoutParams();        lp.height = h1; lp.width = GL.ww;
                    demo.setLayoutParams(lp);
                    TextView tv = new TextView(this);
                    tv.setId(k * 10 + 2); // LabelID
                    rl.addView(tv);
                    tv.setPadding(5, 0, 0, 0);
                    tv.setGravity(Gravity.START | Gravity.TOP);
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.WHITE);
                    // The name is searched with a comma on each side, so it matches only a whole
                    // entry in GL.cyrFonts and not part of a longer name.
                    tv.setText(f.windowsName + (GL.cyrFonts.indexOf(","+f.windowsName+",") >= 0 ? " (+cyrillic)" : ""));
                    ImageView iv = new ImageView(this);
                    iv.setId(k * 10 + 4);
                    rl.addView(iv);
                    iv.setImageResource(GL.idxFont == k ? R.drawable.check_15 : 0 );
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams(); params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); params.addRule(RelativeLayout.CENTER_VERTICAL);  iv.setLayoutParams(params);
                    iv.setPadding(0, 0, 20, 0);
                    
                    // Row, label and preview share one listener; their ids all divide by 10 to the
                    // same font index.
                    tr.setOnClickListener(ocl); 
                    tv.setOnClickListener(ocl); 
                    demo.setOnClickListener(ocl);
                }
            }
        }
    }
    
    /**
     * Draws a font's letter outlines as a preview scaled to the view height. It uses its own
     * font's letters, or the current GL.arLetters when constructed with null.
     */
    public class Demo2D extends View {
        Paint paint = new Paint();
        Font font;
        public Demo2D(Context context, Font f) {
            super(context);
            font = f;
        }
        float fixY(float y){
            return 290 - y;
        }
        /**
         * Maps outline coordinates in the 0–120 range onto the view: x gets a 10 px margin and y
         * is flipped so larger values go up. Example: height 128 and x 60 give 10 + 128 × 0.5 ×
         * 0.95 = 70.8; y 0 lands at 121.6 and y 120 at 0.
         */
        float fixX2(float x){ return (float)(10 + getHeight() * (x / 120) * 0.95);    }
        float fixY2(float y){ return (float)(getHeight() * (1-(y / 120)) * 0.95);        }

        protected void onDraw(Canvas canvas) {
            paint.setColor(Color.rgb(0, 0, 0));
            ArrayList<Letter> arLetterz;
            if( font != null ) { arLetterz = font.arLetters; } else { arLetterz = GL.arLetters; }
                for(Letter ltr : arLetterz) {
                    for( Line l : ltr.arLines ) {
                        // Each line is drawn straight from its first to its third point, so curves
                        // appear as chords and the middle point is ignored.
                        canvas.drawLine((int)fixX2(l.x1), (int)fixY2(l.y1), (int)fixX2(l.x3), (int)fixY2(l.y3), paint);
                    }
                }
        }
    }

    /**
     * Handles link clicks in both WebViews: the two mail cases open a send-mail app and other
     * links open outside the app.
     */
    class MyWebClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView wv, String url)
        {
            System.err.println("Url clicked: " + url);
            
            // Matching is by substring, so any URL containing the name marker starts an email with
            // a fixed recipient, subject and text.
            if( url.contains("SampleAuthor") ) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "SampleAuthor@studio.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "About '3D Text @ Logo'");
                emailIntent.putExtra(Intent.EXTRA_TEXT,"Hey, you've made a very nice app !");
                emailIntent.setType("message/rfc822");
                    try {
                        wv.getContext().startActivity(emailIntent);
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }
            } else
                if( url.contains("share") ) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I've found a very Funny '3D Text @ Logo' app ;-) !");
                    emailIntent.putExtra(Intent.EXTRA_TEXT,"Hey, look what a nice app I've found here: https://play.google.com/store/apps/details?id="+"eu.caltazo.textinflames"+" !");
                    emailIntent.setType("message/rfc822");
                    try {
                        wv.getContext().startActivity(emailIntent);
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }
                    
                } else {   
                    // Every other URL goes to an external viewer through ACTION_VIEW; unlike the
                    // mail branches, this start is not inside a try/catch.
                    Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));  
                    startActivity(browserIntent);
                }
            
            return true; // return true to disallow webview to open that url
        }
    }    
    
    // shifts the segment sideways by d, respecting its original direction
    void offsetSegment(Segment s, float d) {
        // Shifts along the normal (dy, -dx) divided by the length and scaled by d. Example: (0,0)
        // to (0,10) with d 2 moves right by 2. A swapped segment is shifted the other way, so the
        // side follows its direction before it was turned upward.
        if( d != 0.0f ) {    
            float dx = s.x2 - s.x1;float dy = s.y2 - s.y1;
            float dd = (float)Math.sqrt(dx*dx + dy*dy);
            float dX = d*  dy / dd;
            float dY = d*(-dx)/ dd;
            if( s.swapped ) { dX = -dX; dY = -dY; }
            s.x1 += dX; s.y1 += dY;
            s.x2 += dX; s.y2 += dY;
        }
    }
    // moves the joint of two neighbouring segments to the intersection of their lines
    void intersectSegments(Segment sp, Segment sl) {
        // Each line is written as a·x + b·y + c = 0 from its endpoints, and Cramer's rule solves
        // the pair. Example: y = 1 from (0,1) to (10,1) and x = 9 from (9,0) to (9,10) give det
        // 100 and the point (9,1).
        float dy2 = sp.y1 - sp.y2;
        float dx2 = sp.x2 - sp.x1;
        float d1 =  sp.x1*sp.y2 - sp.x2*sp.y1;
        
        float dy = sl.y1 - sl.y2;
        float dx = sl.x2 - sl.x1;
        float d2 =  sl.x1*sl.y2 - sl.x2*sl.y1;
        
        float det = dx*dy2 - dx2*dy;
        // Nearly parallel neighbours, such as two samples on a straight part of a curve, are left
        // as they are, since their crossing would be far away or undefined.
        if( Math.abs(det) < 0.01 ) {
            return;
        }
            
        float X = (dx2*d2 - d1*dx)/det;
        float Y = (d1*dy - dy2*d2)/det;
        // The shared joint is the previous segment's original end and this segment's original
        // start; swapping may have stored these in the other field, so swapped picks which one to
        // overwrite.
        if( !sp.swapped ) { sp.x2 = X; sp.y2 = Y; } else { sp.x1 = X; sp.y1 = Y; }
        if( !sl.swapped ) { sl.x1  = X; sl.y1  = Y; } else { sl.x2 = X; sl.y2 = Y; }
    }                    
    
    /**
     * Rebuilds all geometry for the text in tvText with the selected font, which must exist in
     * GL.arFonts. It returns false if any letter's outline has a segment with no predecessor; that
     * letter's remaining levels are skipped while other letters go on. It indexes GL.arLetters by
     * character position, so it relies on readJson giving one letter per character.
     */
    boolean calculateText() {
        GL.txt = tvText.getText().toString();
        Font f = GL.arFonts.get(GL.idxFont);
        
        GL.readJson(f, GL.txt, GL.arLetters);

        // Both write positions go back to 0, so the vertex arrays are refilled from the start
        // rather than appended to.
        GL.idxV[1] = GL.idxV[0] = 0;



        boolean isTextOK = true;
        for(int k = 0; k < GL.txt.length(); k++){
            Letter ltr = GL.arLetters.get(k); boolean isBadLetter = false;
            // Level 0 is the outline read from the font; levels 1..GL.Levels are copies shifted by
            // GL.dd[level].
            for( int level = 0; level <= GL.Levels; level++ ) {
                Level lvl = new Level(); ltr.arLevels.add(lvl);
                
                if( level == 0 ) {
                    
                    // A straight line becomes one segment, while a curve is split into several
                    // below.
                    for(Line l : ltr.arLines) if( l.isLine ) {
                            Segment sl = new Segment(l.x1, l.y1, l.x2, l.y2);
                            lvl.arSegments.add(sl);
                        } else {
                            
                            Px[0] = l.x1; Py[0] = l.y1;
                            // A curve is split into about one part per 5 units of chord length, at
                            // least 1 and at most GL.Parts. Example: a chord of 23 gives 4.6, cut
                            // to 4 parts when GL.Parts is at least 5.
                            int RealParts = (int)Math.max(1, Math.min(GL.Parts, Math.sqrt((l.x3 - l.x1)*(l.x3 - l.x1) + (l.y3 - l.y1)*(l.y3 - l.y1)) / 5));
                            
                            for (int i = 1; i <= RealParts; i++) {
                                // The last point is copied exactly from the curve end, so the next
                                // segment's start matches it by == when the chain is searched.
                                if (i == RealParts) { Px[i] = l.x3;  Py[i] = l.y3; }
                                else { float t = (float) i / RealParts;
                                    // Quadratic Bézier with start x1/y1, control x2/y2 and end
                                    // x3/y3, written in expanded form. Example: t 0.5 gives (x1 +
                                    // 2·x2 + x3)/4.
                                    Px[i] = ((l.x1 - 2 * l.x2 + l.x3) * t * t) + (2 * (l.x2 - l.x1) * t) + (l.x1);
                                    Py[i] = ((l.y1 - 2 * l.y2 + l.y3) * t * t) + (2 * (l.y2 - l.y1) * t) + (l.y1);
                                }
                                Segment sl = new Segment(Px[i - 1], Py[i - 1], Px[i], Py[i]);
                                lvl.arSegments.add(sl);
                            }
                        }
                    // orient every segment upwards, remembering which ones were swapped
                        for( Segment l : lvl.arSegments ) if( l.y1 > l.y2 ) {
                            float tx = l.x1; float ty = l.y1;
                            l.x1 = l.x2; l.y1 = l.y2;
                            l.x2 = tx; l.y2 = ty;
                            l.swapped = true;
                        }
                    
                    // Sorts with the Comparator that Segment itself provides, taken from the first
                    // element; an empty level is skipped.
                    if( lvl.arSegments.size() > 0 ) Collections.sort(lvl.arSegments, lvl.arSegments.get(0));
                                   
                    // Links each segment to the one whose original end equals its original start,
                    // searching earlier segments first and then later ones. The match uses exact
                    // float equality, so joints must be bit-identical; an unmatched segment marks
                    // the letter as bad.
                    int s = 0;
                    for( Segment sl : lvl.arSegments ) {
                        float sX1 = (!sl.swapped ? sl.x1 : sl.x2), sY1 = (!sl.swapped ? sl.y1 : sl.y2);
                        sl.idxPrev = -1;
                        for( int p = s - 1; p >= 0; p-- ) { Segment sp = lvl.arSegments.get(p);
                            float pX2 = (!sp.swapped ? sp.x2 : sp.x1), pY2 = (!sp.swapped ? sp.y2 : sp.y1);
                            if( pX2 == sX1 && pY2 == sY1 ) { sl.idxPrev = p; break; }
                        }
                        if( sl.idxPrev == -1 ) { for( int p = s + 1; p < lvl.arSegments.size(); p++ ) { Segment sp = lvl.arSegments.get(p);
                            float pX2 = (!sp.swapped ? sp.x2 : sp.x1), pY2 = (!sp.swapped ? sp.y2 : sp.y1);
                            if( pX2 == sX1 && pY2 == sY1 ) { sl.idxPrev = p; break; }
                        }}
                        if( sl.idxPrev == -1 ) {isBadLetter = true; Log.w("  Bad Segment", GL.txt.substring(k, k+1)+", level="+level+", "+sl.x1 + ", " + sl.y1+", "+sl.x2 + ", " + sl.y2);}
                        s++;
                    }
                    // Ends the level loop for this letter only; the outer loop moves on to the
                    // next letter.
                    if( isBadLetter ) { isTextOK = false; break; }


                    // Collects each distinct height where a non-horizontal segment starts or ends;
                    // these heights cut the letter into horizontal bands.
                    int s1 = 0;
                    for( Segment l : lvl.arSegments ) if( l.y1 != l.y2) {
                            boolean exists = false;
                            for( Height h : ltr.arY ) if( l.y1 == h.y ) { exists = true; break; }
                            if( ! exists ) { ltr.arY.add(new Height(s1, false, l.y1)); }
                            s1++;
                        }
                    for(int i = 0; i < lvl.arSegments.size(); i++) { Segment l = lvl.arSegments.get(i); if( l.y1 != l.y2) {
                            boolean exists = false;
                            for( Height h : ltr.arY ) if( l.y2 == h.y ) { exists = true; break; }
                            if( ! exists ) { ltr.arY.add(new Height(i, true, l.y2)); }
                        }
                    }

                    // The band loop below uses each pair of neighbouring entries as a lower and an
                    // upper height.
                    if( ltr.arY.size() > 0 ) Collections.sort(ltr.arY, ltr.arY.get(0));
                    for( int ky = 1; ky < ltr.arY.size(); ky++ ) {
                        Height h0 = ltr.arY.get(ky-1);
                        Height h1 = ltr.arY.get(ky  );
                        // Each non-horizontal segment spanning a band is cut to it, with x found
                        // by linear interpolation. Example: (0,0) to (10,20) in band 5..10 gives x
                        // 2.5 to 5, pFrom 0.25 and pTo 0.5.
                        for( Segment l : lvl.arSegments ) if( l.y1 != l.y2 && l.y1 <= h0.y && l.y2 >= h1.y ) {
                                Segment ss = new Segment((l.x1 * (l.y2 - h0.y) + l.x2 * (h0.y - l.y1))/(l.y2 - l.y1), h0.y, 
                                    (l.x1 * (l.y2 - h1.y) + l.x2 * (h1.y - l.y1))/(l.y2 - l.y1) ,h1.y );
                                lvl.arSegmentsY.add(ss);
                                // Keeping the source index and fractions lets the offset levels
                                // recompute the same slice on their shifted segment.
                                ss.idxMain = lvl.arSegments.indexOf(l);
                                ss.pFrom = (h0.y - l.y1)/(l.y2 - l.y1);
                                ss.pTo   = (h1.y - l.y1)/(l.y2 - l.y1);
                            }
                    } // ltr.arY.size
                    // Sorted slices are paired two by two further down into filled quads.
                    if( lvl.arSegmentsY.size() > 0 ) Collections.sort(lvl.arSegmentsY, lvl.arSegmentsY.get(0));
                    
                } else {
                        
                        Level lvl0 = ltr.arLevels.get(0);
                        
                        // First offset 'Segments'
                        // ====================================================
                        for( Segment s0 : lvl0.arSegments ) {
                            Segment s = new Segment(s0); lvl.arSegments.add(s);
                            // The sign flip lets fonts with reversed outline direction still
                            // offset toward the same side.
                            offsetSegment(s, (GL.hasReverseShape ? -1 : 1) * GL.dd[level]);
                        }
                        // ====================================================
                        
                        for( Segment s : lvl.arSegments ) {
                            Segment sp = lvl.arSegments.get(s.idxPrev);
                            intersectSegments(sp, s);
                        }
                        
                        // ====================================================
                        // Offset SegmentsY
                        // ====================================================
                        for( Segment s0 : lvl0.arSegmentsY ) {
                            // Slices are re-derived from the shifted segment with the fractions
                            // stored at level 0. Example: pFrom 0.25 on (1,0) to (11,20) gives the
                            // point (3.5,5).
                            Segment s = new Segment(s0); lvl.arSegmentsY.add(s);
                            Segment l = lvl.arSegments.get(s.idxMain);
                            s.x1 = l.x1 * (1 - s.pFrom) + l.x2 * s.pFrom;
                            s.y1 = l.y1 * (1 - s.pFrom) + l.y2 * s.pFrom;
                            s.x2 = l.x1 * (1 - s.pTo  ) + l.x2 * s.pTo  ;
                            s.y2 = l.y1 * (1 - s.pTo  ) + l.y2 * s.pTo  ;
                        }
                        
                        
                    }
                
                // Consecutive slices in sort order make the left and right edges of a quad; an odd
                // slice left at the end is skipped.
                for( int i = 0; i < lvl.arSegmentsY.size() - 1; i += 2) {
                    Segment s0 = lvl.arSegmentsY.get(i);
                    Segment s1 = lvl.arSegmentsY.get(i+1);
                    Quad q = new Quad(s0.x1, s0.y1,  s0.x2, s0.y2, s1.x2, s1.y2, s1.x1, s1.y1); lvl.arFrontQuads.add(q); }
                // Each quad is cut into pieces about d = 10 units wide and high. Nx and Ny are
                // floats so that Kx/Nx divides as a fraction. Example: a width of 25 gives Nx =
                // (int)(0.5 + 2.5) = 3.
                int d = 10;
                for( Quad qBig : lvl.arFrontQuads ) {
                    qBig.arPieces = new ArrayList<>(20);
                    float X0 = Math.min(qBig.p1.x, qBig.p2.x);
                    float X2 = Math.max(qBig.p3.x, qBig.p4.x);
                    float Y0 = Math.min(qBig.p1.y, qBig.p4.y);
                    float Y2 = Math.max(qBig.p2.y, qBig.p3.y);
                    float Nx = (int)(Math.max(1, 0.5 + (X2-X0)/d));
                    float Ny = (int)(Math.max(1, 0.5 + (Y2-Y0)/d));
                    for(int Kx = 1; Kx <= Nx ; Kx++) for(int Ky = 1; Ky <= Ny ; Ky++) { Quad pc; qBig.arPieces.add(pc = new Quad());
                        // Bilinear weights: u runs from p1 toward p4 and v from p1 toward p2, so
                        // piece corners use (Kx1,Ky1), (Kx1,Ky3), (Kx3,Ky3) and (Kx3,Ky1) in the
                        // same corner order as the big quad.
                        float Kx1 = (Kx-1)/Nx, Ky1 = (Ky-1)/Ny,  Kx3 = Kx/Nx, Ky3 = Ky/Ny, Kx2 = Kx1, Ky2 = Ky3, Kx4 = Kx3, Ky4 = Ky1;
                        pc.p1 = new Point3D(qBig.p1.x*(1.0f-Ky1)*(1.0f-Kx1) + qBig.p2.x*Ky1*(1.0f-Kx1) + qBig.p3.x*Ky1*Kx1 + qBig.p4.x*(1.0f-Ky1)*Kx1,
                                            qBig.p1.y*(1.0f-Ky1)*(1.0f-Kx1) + qBig.p2.y*Ky1*(1.0f-Kx1) + qBig.p3.y*Ky1*Kx1 + qBig.p4.y*(1.0f-Ky1)*Kx1, 0);
                        pc.p2 = new Point3D(qBig.p1.x*(1.0f-Ky2)*(1.0f-Kx2) + qBig.p2.x*Ky2*(1.0f-Kx2) + qBig.p3.x*Ky2*Kx2 + qBig.p4.x*(1.0f-Ky2)*Kx2,
                                            qBig.p1.y*(1.0f-Ky2)*(1.0f-Kx2) + qBig.p2.y*Ky2*(1.0f-Kx2) + qBig.p3.y*Ky2*Kx2 + qBig.p4.y*(1.0f-Ky2)*Kx2, 0);
                        pc.p3 = new Point3D(qBig.p1.x*(1.0f-Ky3)*(1.0f-Kx3) + qBig.p2.x*Ky3*(1.0f-Kx3) + qBig.p3.x*Ky3*Kx3 + qBig.p4.x*(1.0f-Ky3)*Kx3,
                                            qBig.p1.y*(1.0f-Ky3)*(1.0f-Kx3) + qBig.p2.y*Ky3*(1.0f-Kx3) + qBig.p3.y*Ky3*Kx3 + qBig.p4.y*(1.0f-Ky3)*Kx3, 0);
                        pc.p4 = new Point3D(qBig.p1.x*(1.0f-Ky4)*(1.0f-Kx4) + qBig.p2.x*Ky4*(1.0f-Kx4) + qBig.p3.x*Ky4*Kx4 + qBig.p4.x*(1.0f-Ky4)*Kx4,
                                            qBig.p1.y*(1.0f-Ky4)*(1.0f-Kx4) + qBig.p2.y*Ky4*(1.0f-Kx4) + qBig.p3.y*Ky4*Kx4 + qBig.p4.y*(1.0f-Ky4)*Kx4, 0);
                    }
                }

                // ====================================================
                if( level > 1  ) {
                    Level lvl0 = ltr.arLevels.get(level - 1);
                    for( int kq = 0; kq < lvl0.arFrontQuads.size(); kq++ ) {
                        Quad pc0 = lvl0.arFrontQuads.get(kq);
                        Quad pc1 = lvl.arFrontQuads.get(kq);
                        Box box = new Box(pc0, pc1, level - 1, level); ltr.arBoxes.add(box);
                        
                        Quad[] arQuads = new Quad[] { box.qFront, box.qBack, box.q1, box.q2, box.q3, box.q4 };
                        // Each of a box's six faces gives two triangles, p1-p2-p3 and p3-p4-p1,
                        // for 36 vertices per box, each with a colour from its level and two
                        // values written to gTrianglesVD at idxV[0].
                        for( Quad fc : arQuads ) {
                            GL.addPoint(fc.p1, 0, 0, 0);           
                            GL.addColor(GL.chooseColor(fc.p1.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 0.0f;
                            GL.addPoint(fc.p2, 0, 0, 0); 
                            GL.addColor(GL.chooseColor(fc.p2.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                            GL.addPoint(fc.p3, 0, 0, 0); 
                            GL.addColor(GL.chooseColor(fc.p3.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                            GL.addPoint(fc.p3, 0, 0, 0); 
                            GL.addColor(GL.chooseColor(fc.p3.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 0.0f;
                            GL.addPoint(fc.p4, 0, 0, 0); 
                            GL.addColor(GL.chooseColor(fc.p4.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                            GL.addPoint(fc.p1, 0, 0, 0);           
                            GL.addColor(GL.chooseColor(fc.p1.l));
                            GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                        }
                    }
                }
            }
        }

        // A redraw is asked for even when some letters were bad, so the letters that were built
        // still show.
        GL.setNeedsRedraw(true);
        return isTextOK;
    }
    
    /**
     * Refills the vertex arrays with each box moved away from the origin at (bx + width/2, by, bz)
     * by factor k, in the same face and vertex order as calculateText. k rises from 0 to 1 as the
     * phase goes from 0 to 0.5, then falls back to 0 at 1 and stays 0 after. Example: phase 0.25
     * or 0.75 gives 0.5, and 1.2 gives 0.
     */
    void calcBoomPhase(){
        
        // Both write positions go back to 0, so each call replaces the previous frame's vertices
        // instead of appending to them.
        GL.idxV[0] = GL.idxV[1] = 0; // zero buffer vertex
        float k;
        float dx, dy, dz;
        for (Letter ltr : GL.arLetters) for(Box box : ltr.arBoxes) { k = GL.kaBoomPhase < 0.5f ? GL.kaBoomPhase*2.0f : Math.max(0.0f, 2.0f - GL.kaBoomPhase*2.0f);
            dx = (box.c.x-bx - GL.width/2)*k;
            dy = (box.c.y-by                )*k;
            // Depth moves by the z value of the level stored in the box centre, so deeper boxes
            // fly farther along z.
            dz = (GL.z[box.c.l] - bz        )*k;
            
                Quad[] arQuads = new Quad[] { box.qFront, box.qBack, box.q1, box.q2, box.q3, box.q4 };
                for( Quad fc : arQuads ) {   
                    GL.addPoint(fc.p1, dx, dy, dz);           
                    GL.addColor(GL.chooseColor(fc.p1.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 0.0f;
                    GL.addPoint(fc.p2, dx, dy, dz); 
                    GL.addColor(GL.chooseColor(fc.p2.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                    GL.addPoint(fc.p3, dx, dy, dz); 
                    GL.addColor(GL.chooseColor(fc.p3.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                    GL.addPoint(fc.p3, dx, dy, dz); 
                    GL.addColor(GL.chooseColor(fc.p3.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 0.0f;
                    GL.addPoint(fc.p4, dx, dy, dz); 
                    GL.addColor(GL.chooseColor(fc.p4.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 0.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
                    GL.addPoint(fc.p1, dx, dy, dz);           
                    GL.addColor(GL.chooseColor(fc.p1.l));
                    GL.gTrianglesVD[GL.idxV[0]++] = 1.0f; GL.gTrianglesVD[GL.idxV[0]++] = 1.0f;
        }}
    }

}
