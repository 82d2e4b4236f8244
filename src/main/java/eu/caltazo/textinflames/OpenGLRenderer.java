/*
 * Draws each frame with one OpenGL ES 2.0 program in two passes: first a textured background quad
 * built from the pixels in the static byte buffer, then the text triangles in GL.gTrianglesVD
 * under a scale, rotate and translate matrix. onSurfaceCreated must run first to compile and link
 * the shaders and look up attribute and uniform locations. setupTexture must fill the static
 * buffer and bind a texture name before onDrawFrame uploads the pixels. Both passes stage their
 * vertices in GL.mTriangle1Vertices at 9 floats per vertex (3 position, 4 color, 2 texture), and
 * the textureFlag uniform chooses between texture and vertex color.
 */
package eu.caltazo.textinflames;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class OpenGLRenderer implements GLSurfaceView.Renderer
{	
	/**
	 * Passes color and texture coordinates through unchanged and transforms the position by
	 * u_MVPMatrix.
	 */
	private static final String vertexShader =
			"uniform mat4 u_MVPMatrix;          \nattribute vec4 a_Position;     \nattribute vec4 a_Color;        \nvarying vec4 v_Color;          \nattribute vec2 a_Texture;      \nvarying vec2 v_Texture;        \nvoid main()                    \n{  v_Color = a_Color;          \n   gl_Position = u_MVPMatrix   \n               * a_Position;   \n   v_Texture = a_Texture;      \n}                              \n";
	/**
	 * A textureFlag of 1.0 outputs the texture sample and 0.0 outputs the vertex color; values in
	 * between blend the two linearly.
	 */
	private static final String fragmentShader =
			"precision highp float;           \nvarying vec4 v_Color;          \nvarying vec2 v_Texture;        \nuniform sampler2D Texture;     \nuniform float textureFlag;     \nvoid main()                    \n{  gl_FragColor = textureFlag * texture2D(Texture, v_Texture) + (1.0 - textureFlag) * v_Color; \n}                              \n";

	/** This will be used to pass in the transformation matrix. */
	private int mMVPMatrixHandle;
	/**
	 * Matrix for the background pass, set each frame to an orthographic box of -1 to 1 in x and y,
	 * so background vertices land directly in screen coordinates.
	 */
	private float[] bkgrMatrix = new float[16];
	private float[] projectionMatrix = new float[16];
	/**
	 * The text matrix chain is built each frame as projection * (translation in
	 * baseModelViewMatrix * scale and rotation in modelViewMatrix).
	 */
	private float[] baseModelViewMatrix = new float[16];
	private float[] modelViewMatrix = new float[16];
	private float[] movedModelViewMatrix = new float[16];
	private float[] modelViewProjectionMatrix = new float[16];
	/** This will be used to pass in model position information. */
	private int mPositionHandle;
	/** This will be used to pass in model color information. */
	private int mColorHandle;
	private int mTextureHandle;
	
	/** Handle to the shader program. */
	private int programHandle;
	int uniforms[] = new int[1];	
	/**
	 * Holds the uniform location of textureFlag, not its value; the value is set per pass with
	 * glUniform1f.
	 */
	private int textureFlag;
	/**
	 * Staging buffer for uploading one 4x4 matrix, rewound before each put and before each upload.
	 */
	FloatBuffer buffer4Matrix = FloatBuffer.allocate(16*4);
	/**
	 * RGBA pixels of the background image, filled by setupTexture and re-uploaded on every frame.
	 */
	static ByteBuffer buffer = null;

	public OpenGLRenderer()
	{
	}

    /**
     * Runs on the GL thread when the surface is created; a failure at any stage throws, so drawing
     * never starts with a half-built program.
     */
    @Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{

        // A compile failure deletes the shader and resets the handle to 0, so the single check
        // below covers both a failed create and a failed compile.
        int vertexShaderHandle = glCreateShader(GL_VERTEX_SHADER);
        if (vertexShaderHandle != 0) 
        {            
            glShaderSource(vertexShaderHandle, vertexShader);    	        	            		    	
	    	glCompileShader(vertexShaderHandle);
	    	final int[] compileStatus = new int[1];               	    	
	    	glGetShaderiv(vertexShaderHandle, GL_COMPILE_STATUS, compileStatus, 0);
	    	if (compileStatus[0] == 0) {
	    		glDeleteShader(vertexShaderHandle);
	    		vertexShaderHandle = 0;
	    	}
        }
        if (vertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentShaderHandle = glCreateShader(GL_FRAGMENT_SHADER);
	    if (fragmentShaderHandle != 0) {	    		    	
	    	glShaderSource(fragmentShaderHandle, fragmentShader);        	
	    	glCompileShader(fragmentShaderHandle);	    
	    	final int[] compileStatus = new int[1];
	    	glGetShaderiv(fragmentShaderHandle, GL_COMPILE_STATUS, compileStatus, 0);
	    	if (compileStatus[0] == 0) {
	    		glDeleteShader(fragmentShaderHandle);
	    		fragmentShaderHandle = 0;
	    	}
	    }
        if (fragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }      

        // Create a program object and store the handle to it.
        programHandle = glCreateProgram();
        if (programHandle != 0) {
            // Bind the vertex shader to the program.
            glAttachShader(programHandle, vertexShaderHandle);			

            // Bind the fragment shader to the program.
            glAttachShader(programHandle, fragmentShaderHandle);

            // Bind attributes
            glBindAttribLocation(programHandle, 0, "a_Position");
            // Fixed attribute indices 0, 1 and 2 only take effect because they are bound before
            // glLinkProgram below.
            glBindAttribLocation(programHandle, 1, "a_Color");
            glBindAttribLocation(programHandle, 2, "a_Texture");

            // Link the two shaders together into a program.
            glLinkProgram(programHandle);

            // Get the link status.
            int[] linkStatus = new int[1];
            glGetProgramiv(programHandle, GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0)
            {                
            	glDeleteProgram(programHandle);
            	programHandle = 0;
            }
        }

        if (programHandle == 0)
        {
            throw new RuntimeException("Error creating program.");
        }
        
        // Set program handles. These will later be used to pass in values to the program.
        mMVPMatrixHandle = glGetUniformLocation(programHandle, "u_MVPMatrix");
        // These locations are read back after linking, so with the bindings above they come out as
        // 0, 1 and 2.
        mPositionHandle = glGetAttribLocation(programHandle, "a_Position");
        mColorHandle = glGetAttribLocation(programHandle, "a_Color");        
        mTextureHandle = glGetAttribLocation(programHandle, "a_Texture");	
        
        // Tell OpenGL to use this program when rendering.
        glUseProgram(programHandle);        
       
        // Valid because glUseProgram was just called, and the program stays current for the
        // glUniform1f calls in onDrawFrame.
        textureFlag = glGetUniformLocation(programHandle, "textureFlag");       
	}

	/**
	 * Copies the pixels of btnImage's background bitmap into the static buffer, records its size
	 * in GL.wImage and GL.hImage, and binds a new texture name; the pixels are uploaded later, in
	 * onDrawFrame. The GL calls need a current context, so this must run on the GL thread.
	 */
	public static void setupTexture()
	{        	   		
	    // Load the texture        	
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		final Drawable dr = MainActivity.mainActivity.btnImage.getBackground();		
		final Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
		GL.wImage = bitmap.getWidth();
		GL.hImage = bitmap.getHeight();

		// Four bytes per pixel, for example 200 x 100 pixels gives 80,000 bytes.
		buffer = ByteBuffer.allocate(GL.wImage * GL.hImage * 4);
		buffer.position(0);			        	       
		bitmap.copyPixelsToBuffer(buffer);		

		int[] textures = new int[1];
		glDeleteTextures(1, textures, 0);
		glGenTextures(1, textures, 0);					
		// onDrawFrame's glTexImage2D writes into whichever texture is bound here.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
	}	

    @Override		
	public void onDrawFrame(GL10 glUnused) 
	{		    
    	// Builds and draws the background, then the text, with depth testing on. It also advances
    	// the explosion phase and clears the redraw flag once nothing is animating.
    	glEnable(GL_DEPTH_TEST);
    	
    	glDisable(GL_BLEND);    	
        glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    	// Set the clear color to the background color.
        glClearColor(
        		((GL.colorBkgr & 0x00FF0000) >> 16) /255.0f, 
        		((GL.colorBkgr & 0x0000FF00) >> 8 ) /255.0f, 
        		 (GL.colorBkgr & 0x000000FF)        /255.0f, 
        		1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // Under the -100 to 100 orthographic depth range, z = -99 maps to depth 0.99, which puts
        // the background near the far end.
        int zz = -99;
    	GL.idxB = 0;

		// xx is the image aspect divided by the screen aspect. Example: a 1080 x 1920 screen and a
		// 1000 x 1000 image give xx = 1920/1080 = 1.78. Mode 0 stretches to ±1 in both axes. Mode
		// 1 with xx > 1 gives yy = 1/1.78 = 0.5625 and xx = 1, so the image fits inside. Mode 2
		// with xx < 1 enlarges yy past 1, filling the screen. Any other case keeps xx as computed
		// and yy = 1.
		float xx = ((float)GL.hh)/GL.ww * (((float)GL.wImage)/GL.hImage);
		float yy = 1.0f;
		// Corner coordinates (s, t). Vertices at y = -yy get t = 1, the last uploaded pixel row,
		// which is the bitmap's bottom row, so the image appears upright.
		final int[][] tx = { {0, 0}, {0, 1}, {1, 1}, {1, 0}, {0, 0}, {0, 0} };
		if (GL.tPlaceMode == 0)
			xx = yy = 1.0f;
		else if (GL.tPlaceMode == 1)
		{
			if (xx > 1.0f)
			{
				yy /= xx;
				xx = 1.0f;
			}
		}
		else if (GL.tPlaceMode == 2)
		{
			if (xx < 1.0f)
			{
				yy /= xx;
				xx = 1.0f;
			}
		}
		
		// Background quad as two triangles: position, color and texture coordinates per vertex
		GL.gBkgr[GL.idxB++] = -xx;GL.gBkgr[GL.idxB++] = -yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[1][0];GL.gBkgr[GL.idxB++] = tx[1][1];
		// The two triangles are (-x,-y), (-x,y), (x,y) and (x,y), (x,-y), (-x,-y). At 9 floats per
		// vertex, the six vertices leave idxB at 54.
		GL.gBkgr[GL.idxB++] = -xx;GL.gBkgr[GL.idxB++] =  yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[0][0];GL.gBkgr[GL.idxB++] = tx[0][1];		
		GL.gBkgr[GL.idxB++] =  xx;GL.gBkgr[GL.idxB++] =  yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[3][0];GL.gBkgr[GL.idxB++] = tx[3][1];		
		GL.gBkgr[GL.idxB++] =  xx;GL.gBkgr[GL.idxB++] =  yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[3][0];GL.gBkgr[GL.idxB++] = tx[3][1];		
		GL.gBkgr[GL.idxB++] =  xx;GL.gBkgr[GL.idxB++] = -yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[2][0];GL.gBkgr[GL.idxB++] = tx[2][1];
		GL.gBkgr[GL.idxB++] = -xx;GL.gBkgr[GL.idxB++] = -yy;GL.gBkgr[GL.idxB++] = zz;GL.addColorB(GL.colorBkgr);GL.gBkgr[GL.idxB++] = tx[1][0];GL.gBkgr[GL.idxB++] = tx[1][1];

		glUniform1f(textureFlag, 1.0f);
		// Rewound so that glTexImage2D reads from the first pixel.
		buffer.position(0);			        	       

		try{
			// The whole image is uploaded again on every frame into the texture bound by
			// setupTexture.
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, GL.wImage, GL.hImage, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);       		       
		}catch(Exception e){
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}        
		
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // With a non-mipmap minification filter the texture is complete with only level 0
        // uploaded. Together with the clamp-to-edge wrapping below, this lets ES 2.0 sample images
        // whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // Set wrapping mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				
        ((Buffer) GL.mTriangle1Vertices).position(0);		
        // Absolute puts leave the buffer position alone. glVertexAttribPointer starts reading at
        // the buffer's current position, so the position is set to 0, 3 or 7 before each pointer
        // call.
        int Nv = GL.idxB;
        for (int i=0; i<Nv; i++)	
        	GL.mTriangle1Vertices.put(i, GL.gBkgr[i]);		
        ((Buffer) GL.mTriangle1Vertices).position(0);
		
        // Pass in the position information
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);                
 
        GLES20.glEnableVertexAttribArray(mPositionHandle);        
       
        // Pass in the color information
        ((Buffer) GL.mTriangle1Vertices).position(3);
        // Stride 4*9 = 36 bytes; color starts 3 floats into each vertex and texture coordinates
        // start 7 floats in.
        GLES20.glVertexAttribPointer(mColorHandle, 4, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);                
 
        GLES20.glEnableVertexAttribArray(mColorHandle);
       
        // Pass in the texture information        
        ((Buffer) GL.mTriangle1Vertices).position(7);        
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);        
       
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // Leaves x and y unchanged and only scales z by -1/100, so the background ignores the
        // screen aspect.
        Matrix.orthoM(bkgrMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -100, 100);
        
        buffer4Matrix.position(0);
        buffer4Matrix.put(bkgrMatrix);
        buffer4Matrix.position(0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, buffer4Matrix);                      

        buffer4Matrix.position(0);
        // 54 floats / 9 gives 6 vertices.
        GLES20.glDrawArrays(GL_TRIANGLES, 0, GL.idxB/9);                
                
        // The text pass uses vertex colors only.
        glUniform1f(textureFlag, 0.0f);
        // A phase of 0 or more means the explosion animation is running. The phase is elapsed
        // milliseconds / 700, so 350 ms gives 0.5. calcBoomPhase sees the new value, including the
        // final one of 1 or more, before the phase resets to -1.
        if (GL.kaBoomPhase >= 0)
        {        	        	
        	long dT = Calendar.getInstance().getTimeInMillis() - GL.dtBoomStart;
        	
        	GL.kaBoomPhase = dT/700.0f;
         	Log.e("calcBoomPhase:" + dT, String.format("kaBoomPhase: %f", GL.kaBoomPhase));
        	MainActivity.mainActivity.calcBoomPhase();
        	if (GL.kaBoomPhase >= 1.0f)
        		GL.kaBoomPhase = -1.0f;
        }

		// The y range of ±1/aspect keeps units square. For a 1080 x 1920 screen, aspect = 0.5625
		// and y spans ±1.78.
		float aspect = Math.abs((float) GL.ww / GL.hh);
		
		float div = 250.0f;
		
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f/aspect, 1f/aspect, -100f, 100f);
        
        Matrix.setIdentityM(baseModelViewMatrix, 0);
        // Converts the pixel offsets moveX and moveY to projection units, where the full width is
        // 2. y is negated because screen y grows downward, and divided by aspect to match the
        // stretched y range.
        Matrix.translateM(baseModelViewMatrix, 0, 2*GL.moveX/GL.ww, -2*GL.moveY/GL.hh/aspect, 0.0f);        
        
        Matrix.setIdentityM(modelViewMatrix, 0);        
        // A uniform scale of fontSize * scaleAdded / 250, for example 50 * 1 / 250 = 0.2. Because
        // rotateM post-multiplies, vertices get the X-axis rotation first, then Y, then Z, then
        // the scale.
        Matrix.scaleM(modelViewMatrix, 0, GL.fontSize*GL.scaleAdded/div, GL.fontSize*GL.scaleAdded/div, GL.fontSize*GL.scaleAdded/div);
        Matrix.rotateM(modelViewMatrix, 0, GL.rotateZ+GL.addedRotateZ, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(modelViewMatrix, 0, GL.rotateX_AroundY, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(modelViewMatrix, 0, GL.rotateY_AroundX, 1.0f, 0.0f, 0.0f);
        // base * modelView puts the translation after the scale and rotation, so moving does not
        // depend on them.
        Matrix.multiplyMM(movedModelViewMatrix, 0, baseModelViewMatrix, 0, modelViewMatrix, 0);
                
        // Pass in the combined matrix.               
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, movedModelViewMatrix, 0);
        buffer4Matrix.position(0);
        buffer4Matrix.put(modelViewProjectionMatrix);
        buffer4Matrix.position(0);

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, buffer4Matrix);
        buffer4Matrix.position(0);
                                
        // Pass in the position information                
        ((Buffer) GL.mTriangle1Vertices).position(0);
        // Overwrites the background vertices in the shared buffer with idxV[0] floats of text
        // geometry. This is only possible because the background has already been drawn.
        Nv = GL.idxV[0];
        for (int i=0; i<Nv; i++)	
        	GL.mTriangle1Vertices.put(i, GL.gTrianglesVD[i]);		
        ((Buffer) GL.mTriangle1Vertices).position(0);

        GLES20.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);
        
        GLES20.glEnableVertexAttribArray(mPositionHandle);
       
        // Pass in the color information
        ((Buffer) GL.mTriangle1Vertices).position(3);
        GLES20.glVertexAttribPointer(mColorHandle, 4, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);
        
        GLES20.glEnableVertexAttribArray(mColorHandle);
        
        // Pass in the texture information
        ((Buffer) GL.mTriangle1Vertices).position(7);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GL_FLOAT, false, 4*9, GL.mTriangle1Vertices);
        
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // The vertex count is idxV[0] / 9, matching the 9-float layout.
        GLES20.glDrawArrays(GL_TRIANGLES, 0, GL.idxV[0]/9);
        // A pending useImage request runs once, after drawing, and is then cleared.
        if (GL.useImage > 0)
        {        
    		GL.doUseImage();
    		GL.useImage = 0;
        }        		
        
        // -1 is the value set above once the phase passes 1.0. While the animation runs, the
        // redraw flag is left alone.
        if (GL.kaBoomPhase == -1.0f)
        	GL.setNeedsRedraw(false);        
	}		
    
    
    /**
     * Only sets the viewport. The projection is rebuilt every frame from GL.ww and GL.hh, not from
     * these arguments.
     */
    @Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) 
	{
        // Set the OpenGL viewport to the same size as the surface.
	    GLES20.glViewport(0, 0, width, height);
	}		

}
