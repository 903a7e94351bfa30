package com.elravo.myclinic;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer that SDLSurface sets: the engine draws through its own EGL context, so this draws
 * nothing.
 */
class StubRenderer implements GLSurfaceView.Renderer {
	/**
	 * GLSurfaceView needs a renderer. The bodies stay empty because SDLActivity's EGL calls draw
	 * and swap.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	public void onDrawFrame(GL10 gl) {}
}
