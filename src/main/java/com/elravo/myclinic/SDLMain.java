package com.elravo.myclinic;

/**
 * The engine's main thread: it runs the engine's main, which returns when the game ends.
 */
class SDLMain implements Runnable {

	/**
	 * volatile, so a write on one thread is seen on the others without locking.
	 */
	static volatile boolean mSurfaceCreated = false;
	/**
	 * Set once the engine's main has started; the engine takes calls from then on.
	 */
	static volatile boolean mainInit = false;

	public void run() {
		// Set before the call, because nativeInit blocks until the game ends.
		mainInit = true;
		nativeInit();
	}

	static native void nativeInit();
	static native void mcRenderSuspend();
	static native void mcScreenEvent(int event);
	static native void mcResize(int width, int height);
	static native void mcRenderRestore();
	static native void mcPauseEvent(int pause);
	static native void mcNativeTouch(int action, float x, float y, float p, int id);
	static native void mcSetNotificationsEnabled(int enabled);
}
