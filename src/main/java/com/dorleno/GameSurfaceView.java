/*
 * Sets up a GL surface that renders only on request, using the context factory, config chooser and
 * renderer defined here. The chooser asks EGL for configs with at least 4 bits per colour channel,
 * then keeps the first one with exactly 5-6-5 colour bits and no alpha. The renderer holds one
 * static SurfaceTexture, made on the first surface creation and handed to l.e, and sends a type 3
 * message to GameActivity.handler. Each new frame from that texture calls l.n, and once any frame
 * has arrived every draw calls l.p.
 */
package com.dorleno;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.cocos2dx.lib.l;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class GameSurfaceView extends GLSurfaceView {
	private static String logTag = "2400";
    public GameSurfaceView(Context context) {
        super(context);
        // GLSurfaceView requires the factory and chooser to be set before setRenderer, and
        // setRenderMode to be called after it.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new GameRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
    	private static int esBit = 4;   
    	/**
    	 * EGL treats these sizes as minimums, so this matches any config with at least 4 bits per
    	 * channel and the esBit renderable type; pickConfig then narrows the result.
    	 */
    	private static int [] configSpec = new int [] {
    		EGL10.EGL_RED_SIZE, 4, 
    		EGL10.EGL_GREEN_SIZE, 4, 
    		EGL10.EGL_BLUE_SIZE, 4,
    		EGL10.EGL_RENDERABLE_TYPE, esBit, 
    		EGL10.EGL_NONE
    	};
        /**
         * These are the targets for pickConfig: red 5, green 6, blue 5 and alpha 0 must match
         * exactly, while depth and stencil only need to reach 0, which every config does.
         */
        public ConfigChooser(){
    	  mValue = new int[1];
    	  mRedSize = 5;
    	  mGreenSize = 6;
    	  mBlueSize = 5;
    	  mAlphaSize = 0;
    	  mDepthSize = 0;
    	  mStencilSize = 0;  
        }
    	
        /* This EGL config specification is used to specify 2.0 rendering.
         */  
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            /* Get the number of minimally matching EGL configurations for 2.0
             */
            int[] num_config = new int[1];		 
            egl.eglChooseConfig(display, configSpec, null, 0, num_config);

            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            
            /* Allocate then read the array of suitable configurations for 2.0
             */  
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
            return pickConfig(egl,display,configs);
        }
    	private int [] mValue;
    	protected int mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize; 
        /**
         * Walks the configs in the order EGL returned them. For example, an 8-8-8-8 config is
         * skipped, and the first 5-6-5 config with no alpha is returned whatever its depth; null
         * comes back if none fits.
         */
        private EGLConfig pickConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int d = getAttrib(egl,display,config,EGL10.EGL_DEPTH_SIZE);
                int s = getAttrib(egl,display,config,EGL10.EGL_STENCIL_SIZE);
                if ((d >= mDepthSize) && (s >= mStencilSize)) {
                    int r = getAttrib(egl,display,config,EGL10.EGL_RED_SIZE);
                    int g = getAttrib(egl,display,config,EGL10.EGL_GREEN_SIZE);
                    int b = getAttrib(egl,display,config,EGL10.EGL_BLUE_SIZE);
                    int a = getAttrib(egl,display,config,EGL10.EGL_ALPHA_SIZE);
                   
                    if ((r == mRedSize) && (g == mGreenSize) &&
                        (b == mBlueSize) && (a == mAlphaSize)) 
                    {                    	
                        return config;
                    }
                }
            }
            return null;
        }
        private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config,int attribute) {
            // Writes into the shared one-element mValue. A failed query reads as 0, which still
            // passes the zero alpha, depth and stencil targets.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return 0;
        }
    }
    
    private static final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    	private static int contextClientVersion = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            Log.w(logTag, "creating OpenGL ES 2.0 context");
            // Draining old errors first means the check after eglCreateContext reports only errors
            // from that call.
            checkEglError("Before eglCreateContext", egl);

            // Key/value attribute list closed by EGL_NONE, with contextClientVersion set to 2.
            int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // Each eglGetError call returns and clears one pending error, so the loop logs each in hex
        // and stops at EGL_SUCCESS; it never throws.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(logTag, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
    
    public static final class GameRenderer implements SurfaceTexture.OnFrameAvailableListener,GLSurfaceView.Renderer {
		/**
		 * Static, so it outlives any single renderer and GL context; later surface creations reuse
		 * it rather than making a new one.
		 */
		public static SurfaceTexture surfaceTexture = null; 
		/**
		 * Clears the field before detaching the listener, and calls a method on the old value, so
		 * it must only run while a texture exists.
		 */
		public static void release(){
			SurfaceTexture st = surfaceTexture;
			surfaceTexture = null;
			st.setOnFrameAvailableListener(null);
		}
		/**
		 * Set by the first onFrameAvailable and never cleared here, so from then on every draw
		 * calls l.p.
		 */
		private boolean frameAvailable = false;
		public void onDrawFrame(GL10 gl) {    		
			if(frameAvailable){
				l.p();
			}
        }
    	public void onSurfaceChanged(GL10 gl, int width, int height) {	
    	}
    	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    		int[] textures = new int[1];
    		// When a texture already exists no texture is generated, so textures[0] stays 0 and
    		// that 0 is what l.e receives.
    		if(surfaceTexture==null){
    			gl.glGenTextures(1, textures, 0);
    			surfaceTexture = new SurfaceTexture(textures[0]);	
    			surfaceTexture.setOnFrameAvailableListener(this);
    		}
    		l.e(null, textures[0], surfaceTexture);
			// Sent on every surface creation, whether the texture is new or reused.
			GameActivity.handler.sendEmptyMessage(3);			
    	}
    	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    		if(!frameAvailable){
    			frameAvailable = true;
    		}    
    			// Runs for every available frame, not just the first.
    			l.n();
    	}    	
    }
}
