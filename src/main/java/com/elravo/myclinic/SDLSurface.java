/*
 * Bridges an Android GLSurfaceView to native SDL code. Surface lifecycle, key, touch and
 * accelerometer events go to static SDLActivity and SDLMain methods, and the EGL display, surface
 * and context are created and destroyed by hand. Two volatile flags coordinate threads. initEGL
 * polls waitForSurfaceCreation until surfaceCreated clears it. surfaceDestroyed clears
 * canContinueFromSurfaceDestroyed and polls until destroyEGL sets it again. Each wait gives up
 * after 2000 ms. flipEGL swaps buffers only on the display, surface and context stored by a
 * successful initEGL.
 */
package com.elravo.myclinic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class SDLSurface extends GLSurfaceView implements SurfaceHolder.Callback,
View.OnKeyListener, View.OnTouchListener, SensorEventListener {

	/**
	 * Set true in the constructor and cleared at the end of surfaceCreated; initEGL polls it in
	 * 100 ms steps before building the context.
	 */
	private volatile boolean waitForSurfaceCreation = false;
	/**
	 * False while a destroyed surface still has a live EGL context; only destroyEGL sets it back
	 * to true.
	 */
	private volatile boolean canContinueFromSurfaceDestroyed = true;
	/**
	 * Target sizes that initEGL scores candidate configs against; eglConfig holds the closest
	 * match found.
	 */
	protected EGLConfig eglConfig           = null;
	protected int       redSize             = 8;
	protected int       greenSize           = 8;
	protected int       blueSize            = 8;
	protected int       alphaSize           = 8;
	protected int       stencilSize         = 0;
	protected int       depthSize           = 24;

	private StubRenderer renderer;

	// EGL private objects
	private EGLContext  mEGLContext;
	private EGLSurface  mEGLSurface;
	private EGLDisplay  mEGLDisplay;

	// Sensors
	private static SensorManager mSensorManager;
	private static final int EGL_CONTEXT_CLIENT_VERSION= 0x3098;

	// Startup    
	public SDLSurface(Context context) {
		super(context);
		waitForSurfaceCreation = true;
		Log.v("SDL", "SDLSurface()");

		getHolder().addCallback(this); 

		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this); 
		setOnTouchListener(this);   

		renderer = new StubRenderer();

		setRenderer(renderer);

		// Static, so each new SDLSurface replaces the manager that enableSensor uses for every
		// instance.
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE); 
	}

	// Called when we have a valid drawing surface
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("SDL", "surfaceCreated()");
		// The accelerometer is registered here and unregistered in surfaceDestroyed, so readings
		// arrive only while a surface exists.
		enableSensor(Sensor.TYPE_ACCELEROMETER, true);

		Log.v("SDL", "surfaceCreated() will wait for destruction of previous context");
		// Polls up to 2000 ms (20 steps of 100 ms) so that destroyEGL can finish tearing down an
		// earlier context before creation is reported; an interrupt just skips to the next check.
		int time = 0;
		while(!canContinueFromSurfaceDestroyed && time < 2000)
		{
			try {
				Thread.sleep(100);
				time +=100;
			}
			catch (InterruptedException e) {}
		}

		Log.v("SDL", "surfaceCreated() finished");
		// Releases initEGL's wait; it runs even if the 2000 ms loop above timed out.
		waitForSurfaceCreation = false;
		SDLMain.mSurfaceCreated = true;
	}

	// Called when we lose the surface
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("SDL", "surfaceDestroyed()");
		// Called when the surface is destroyed

		enableSensor(Sensor.TYPE_ACCELEROMETER, false);

		// Cleared before mcRenderSuspend so that the loop below waits for destroyEGL to set it
		// back; if destroyEGL never runs or fails early, the wait ends after 2000 ms.
		canContinueFromSurfaceDestroyed = false;
		SDLMain.mcRenderSuspend();
		
		Log.v("SDL", "surfaceDestroyed() waits for destroyGL");
		int time = 0;
		while(!canContinueFromSurfaceDestroyed && time < 2000)
		{
			try {
				Thread.sleep(100);
				time +=100;
			}
			catch (InterruptedException e) {}
		}
		Log.v("SDL", "surfaceDestroyed() finished");
	}
	
	@Override 
	public void onWindowFocusChanged (boolean hasWindowFocus){
		Log.d("snd", "onWindowFocusChanged! "+hasWindowFocus);
		// Only gaining focus is forwarded; losing focus sends nothing.
		if(hasWindowFocus)
			SDLMain.mcScreenEvent(1);
	
	}

	// Called when the surface is resized
	public void surfaceChanged(SurfaceHolder holder,
			int format, int width, int height) {
		Log.v("SDL", "surfaceChanged()");

		// A_8, LA_88, L_8 and any unrecognised format keep this default value.
		int sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		case PixelFormat.A_8:
			Log.v("SDL", "pixel format A_8");
			break;
		case PixelFormat.LA_88:
			Log.v("SDL", "pixel format LA_88");
			break;
		case PixelFormat.L_8:
			Log.v("SDL", "pixel format L_8");
			break;
		case PixelFormat.RGBA_4444:
			Log.v("SDL", "pixel format RGBA_4444");
			sdlFormat = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
			break;
		case PixelFormat.RGBA_5551:
			Log.v("SDL", "pixel format RGBA_5551");
			sdlFormat = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
			break;
		case PixelFormat.RGBA_8888:
			Log.v("SDL", "pixel format RGBA_8888");
			sdlFormat = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
			break;
		case PixelFormat.RGBX_8888:
			Log.v("SDL", "pixel format RGBX_8888");
			sdlFormat = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
			break;
		case PixelFormat.RGB_332:
			Log.v("SDL", "pixel format RGB_332");
			sdlFormat = 0x84110801; // SDL_PIXELFORMAT_RGB332
			break;
		case PixelFormat.RGB_565:
			Log.v("SDL", "pixel format RGB_565");
			sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565
			break;
		case PixelFormat.RGB_888:
			Log.v("SDL", "pixel format RGB_888");
			sdlFormat = 0x86161804; // SDL_PIXELFORMAT_RGB888
			break;
		default:
			Log.v("SDL", "pixel format unknown " + format);
			break;
		}

		// Order is resize, restore rendering, then mcPauseEvent(0).
		SDLActivity.onNativeResize(width, height, sdlFormat);
		SDLMain.mcResize(width, height);
		SDLMain.mcRenderRestore();
		SDLMain.mcPauseEvent(0);
	}

	@Override
	public void onDraw(Canvas canvas) {}

	// EGL functions
	public boolean initEGL(int majorVersion, int minorVersion) {
		Log.v("SDL", "initEGL() waits for createSurface");
		int time = 0;
		while(waitForSurfaceCreation && time < 2000)
		{ 
			try {
				Thread.sleep(100);
				time +=100;	
			}  
			catch (InterruptedException e) {}	
		}	
		Log.v("SDL", "initEGL() wait finished");
		Log.v("SDL", "Starting up OpenGL ES " + majorVersion + "." + minorVersion);  
		try 
		{ 
			EGL10 egl = (EGL10)EGLContext.getEGL(); 

			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY); 
		 
			int[] version = new int[2]; 
			egl.eglInitialize(dpy, version); 

			int EGL_OPENGL_ES_BIT = 1; 
			int EGL_OPENGL_ES2_BIT = 4;
			int renderableType = 0;
			// Any majorVersion other than 1 or 2 leaves renderableType 0, and the bit check below
			// then accepts every config.
			if (majorVersion == 2) {
				Log.v("SDL", "EGL_OPENGL_ES2_BIT");
				renderableType = EGL_OPENGL_ES2_BIT;  
			}
			else if (majorVersion == 1)
				renderableType = EGL_OPENGL_ES_BIT;   

			int[] conf = { 
					EGL10.EGL_RENDERABLE_TYPE, renderableType,                                                                                                    
					EGL10.EGL_NONE
			};

			EGLConfig[] confs = new EGLConfig[20]; 
			int[] num_configs = new int[1]; 
			// At most 20 configs are requested; num_configs[0] says how many were filled in.
			egl.eglChooseConfig(dpy, conf, confs, confs.length, num_configs);

			System.out.println("eglChooseConfig err: " + egl.eglGetError());
			int score = 0x01000000;
			int[] val = new int[1];
			for( int i = 0; i < num_configs[0]; i++ ) {
				boolean cont = true;
				// (3 - 1) >> 1 = 1, so only the EGL_RENDERABLE_TYPE pair is checked, and it
				// requires every requested bit to be set in the config's value.
				for( int j = 0; j < (conf.length - 1) >> 1; j++) {
					egl.eglGetConfigAttrib(dpy, confs[i], conf[j * 2], val);
					if( (val[0] & conf[j * 2 + 1]) != conf[j * 2 + 1]) {
						cont = false;
						break;
					}
				}
				if(!cont)
					continue;

				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_RED_SIZE, val);
				int r = val[0];
				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_GREEN_SIZE, val);
				int g = val[0];
				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_BLUE_SIZE, val);
				int b = val[0];
				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_ALPHA_SIZE, val);
				int a = val[0];
				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_DEPTH_SIZE, val);
				int d = val[0];
				egl.eglGetConfigAttrib(dpy, confs[i], EGL10.EGL_STENCIL_SIZE, val);
				int s = val[0];
				System.out.println(">>> EGL Config [" + i + "] R" + r + "G" + g + "B" + b + "A" + a + " D" + d + "S" + s);

				// Colour error weighs 65536, depth error 256 and stencil error 1. Example with the
				// defaults: R5G6B5A0 D16 S0 scores (3+2+3+8)<<16 + 8<<8 = 1050624, while R8G8B8A8
				// D24 S8 scores 8. Because score starts at 0x01000000, a config whose summed
				// colour error reaches 256 is never chosen.
				int currScore = (Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize) + Math.abs(a - alphaSize)) << 16;
				currScore += Math.abs(d-depthSize) << 8;
				currScore += Math.abs(s-stencilSize);
				if(currScore < score) {
					score = currScore;
					System.out.println("--------------------------");
					System.out.println("New config chosen: " + i);
					for( int j = 0; j < (conf.length - 1) >> 1; j++) {
						egl.eglGetConfigAttrib(dpy, confs[i], conf[j * 2], val);
						if(val[0] >= conf[j * 2 + 1])
							System.out.println("setting " + j + ", matches: " + val[0]);
					}
					eglConfig = confs[i];
				}
			}

			int contextAttrs[] = new int[] {
					EGL_CONTEXT_CLIENT_VERSION, majorVersion,
					EGL10.EGL_NONE
			};
			// Uses the eglConfig left by the loop above, with EGL_CONTEXT_CLIENT_VERSION set to
			// majorVersion.
			EGLContext ctx = egl.eglCreateContext(dpy, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs); 
			
			System.out.println("eglCreateContext: " + egl.eglGetError());

			EGLSurface surface = egl.eglCreateWindowSurface(dpy, eglConfig, this, null); 
			if (surface == EGL10.EGL_NO_SURFACE) { 
				System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
				Log.e("SDL", "Couldn't create surface"); 
				egl.eglDestroyContext(dpy, ctx);
				return false; 
			} 

			// This check, the one above and an exception return false.
			if (!egl.eglMakeCurrent(dpy, surface, surface, ctx)) {			
				System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
				Log.e("SDL", "Couldn't make context current"); 
				egl.eglDestroySurface(dpy, surface);
				egl.eglDestroyContext(dpy, ctx);
				return false; 
			} 

			// Stored only after makeCurrent succeeds; flipEGL and destroyEGL treat a null
			// mEGLContext as meaning no context exists.
			mEGLDisplay = dpy; 
			mEGLSurface = surface; 
			mEGLContext = ctx; 


		}  
		catch(Exception e) { 
			Log.v("SDL", e + ""); 
			for(StackTraceElement s : e.getStackTrace()) { 
				Log.v("SDL", s.toString()); 
			} 
			return false;
		} 

		return true; 
	} 

	// EGL buffer flip
	public void flipEGL() { 
		if (mEGLContext == null) {
			Log.v("SDL", "flipEGL() Context has not been created yet");
			return;
		}
		try  {	 
			EGL10 egl = (EGL10)EGLContext.getEGL(); 
			// Waits for native and then GL rendering to complete before the swap, so the frame is
			// presented whole.
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null); 

			egl.eglWaitGL(); 

			egl.eglSwapBuffers(mEGLDisplay, mEGLSurface);       

		} catch(Exception e) { 
			Log.v("SDL", "flipEGL(): " + e); 
			for(StackTraceElement s : e.getStackTrace()) { 
				Log.v("SDL", s.toString()); 
			} 
		} 
	} 

	@Override
	public boolean onKey(View  v, int keyCode, KeyEvent event) {

		// Down and up are forwarded and consumed; any other action returns false so that other
		// handlers can see it.
		boolean result = true;

		if( event.getAction() == KeyEvent.ACTION_DOWN )
			SDLActivity.onNativeKeyDown(keyCode);
		else if (event.getAction() == KeyEvent.ACTION_UP )
			SDLActivity.onNativeKeyUp(keyCode);
		else
			result = false;

		return result;
	}

	// Touch events
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		int pointerIndex = 0;
		// For POINTER_DOWN and POINTER_UP, the action word also encodes which pointer changed;
		// every other action keeps index 0.
		if ((action&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN|| 
				(action&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP) 
			pointerIndex = (action&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT; 

		for(int i=0;i<event.getPointerCount(); i++){ 
			float x = event.getX(i);
			float y = event.getY(i);
			float p = event.getPressure(i);

			int id = event.getPointerId(i);

			// Only the pointer that changed is sent as 0 (down) or 1 (up); the other pointers in
			// the same event are sent as 2, the move code.
			if ( (action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && pointerIndex == i){
				SDLActivity.onNativeTouch(0, x, y, p, id);
				SDLMain.mcNativeTouch(0, x, y, p, id);
			}
			else if ( (action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && pointerIndex == i){
				SDLActivity.onNativeTouch(1, x, y, p, id);
				SDLMain.mcNativeTouch(1, x, y, p, id);
			}
			else if ( (action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && pointerIndex != i){
				SDLActivity.onNativeTouch(2, x, y, p, id);
				SDLMain.mcNativeTouch(2, x, y, p, id);
			}
			else if ( (action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && pointerIndex != i){
				SDLActivity.onNativeTouch(2, x, y, p, id);
				SDLMain.mcNativeTouch(2, x, y, p, id);
			}
			else {
				// Plain actions pass their masked code, e.g. ACTION_DOWN 0, ACTION_UP 1,
				// ACTION_MOVE 2, for each pointer.
				SDLActivity.onNativeTouch(action&MotionEvent.ACTION_MASK, x, y, p, id);
				SDLMain.mcNativeTouch(action&MotionEvent.ACTION_MASK, x, y, p, id);
			}
		}
		return true;
	}


	public void destroyEGL()
	{
		Log.v("SDL", "destroyEGL()");
		if(mEGLContext == null)
		{
			Log.v("SDL", "destroyEGL() Context already destroyed");
			return;
		}

		try 
		{
			EGL10 egl = (EGL10)EGLContext.getEGL();
			Log.v("SDL", "Disabling current context");
			// The context must be unbound before its surface and the context itself are destroyed.
			// A failure at any step returns early without setting canContinueFromSurfaceDestroyed,
			// so surfaceDestroyed waits the full 2000 ms.
			if (!egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) 
			{			
				System.out.println("eglMakeCurrent: " + egl.eglGetError());
				Log.e("SDL", "Couldn't disable current context");
				return;
			}

			Log.v("SDL", "Destroying surface");
			if (!egl.eglDestroySurface(mEGLDisplay, mEGLSurface)) 
			{
				System.out.println("eglDestroySurface: " + egl.eglGetError());
				Log.e("SDL", "Couldn't destroy surface");
				return;
			}
			// Each field is nulled only after its resource is gone, and the null check at the top
			// then makes repeat calls return early.
			mEGLSurface = null;

			Log.v("SDL", "Destroying context");
			if( !egl.eglDestroyContext(mEGLDisplay, mEGLContext))
			{
				System.out.println("eglDestroyContext: " + egl.eglGetError());
				Log.e("SDL", "Couldn't destroy context");
				return;
			}
			mEGLContext = null;
			mEGLDisplay = null;
		}
		catch(Exception e) 
		{
			Log.v("SDL", "destroyEGL() failed with:");
			e.printStackTrace();
		}

		// Reached after full teardown or after an exception, and this releases the waits in
		// surfaceDestroyed and surfaceCreated.
		canContinueFromSurfaceDestroyed = true;
	}

	public void enableSensor(int sensortype, boolean enabled) {
		// TODO: This uses getDefaultSensor - what if we have >1 accels?
		if (enabled) {
			mSensorManager.registerListener(this, 
					mSensorManager.getDefaultSensor(sensortype), 
					SensorManager.SENSOR_DELAY_GAME, null);
		} else {
			mSensorManager.unregisterListener(this, 
					mSensorManager.getDefaultSensor(sensortype));
		}
	}

	// Sensor events
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}



	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are forwarded, as the x, y and z values.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			SDLActivity.onNativeAccel(event.values[0], 
					event.values[1], 
					event.values[2]);
		}
	}
}
