/*
 * Drives the game's SDL surface and its static EGL and notification entry points under
 * Robolectric, checking the engine calls that AndroidSystem.engineCalls reports in order. Setup
 * adds a shadow accelerometer before launch so the surface can register for it. It then waits up
 * to 2000 ms for nativeInit() and clears ShadowLog, which also empties what engineCalls and logs
 * return, so each test sees only its own calls. Touch, key, focus and surface callbacks are called
 * directly on the surface or on SDLActivity.mSurface.
 */
package com.elravo.myclinic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;

import host.AndroidSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SDLSurfaceTest {

	private ActivityController<SDLActivity> game;
	private SurfaceView surface;
	private SurfaceHolder holder;
	private ShadowSensorManager sensors;

	@Before
	public void launch() throws Exception {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		// The sensor has to exist before launch, because surfaceCreated registers the surface as
		// its listener, as the third test checks.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		surface = AndroidSystem.surface(game.get());
		holder = surface.getHolder();
		// Waiting for nativeInit() means the engine's start-up calls are already logged before the
		// clear, so they can't leak into a test.
		AndroidSystem.awaitEngineCall("nativeInit()", 2000);
		ShadowLog.clear();
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void surfaceChangeSendsSizeAndFormatThenRestoresAndUnpauses() {
		// The expected order is the resize with the SDL format code, then the game's resize, then
		// render restore, then unpause with mcPauseEvent(0).
		SDLActivity.mSurface.surfaceChanged(holder, PixelFormat.RGBX_8888, 1024, 600);
		assertEquals(Arrays.asList("onNativeResize(1024, 600, 0x86262004)", "mcResize(1024, 600)", "mcRenderRestore()", "mcPauseEvent(0)"),
				AndroidSystem.engineCalls());
	}

	@Test
	public void everyAndroidFormatHasItsSdlFormat() {
		// Unknown formats such as 12345, and A_8, LA_88 and L_8, all get the same code as RGB_565.
		int[][] table = {
				{PixelFormat.RGBA_8888, 0x86462004}, {PixelFormat.RGBX_8888, 0x86262004}, {PixelFormat.RGB_565, 0x85151002},
				{PixelFormat.RGB_888, 0x86161804}, {PixelFormat.RGB_332, 0x84110801}, {PixelFormat.RGBA_4444, 0x85421002},
				{PixelFormat.RGBA_5551, 0x85441002}, {PixelFormat.A_8, 0x85151002}, {PixelFormat.LA_88, 0x85151002},
				{PixelFormat.L_8, 0x85151002}, {12345, 0x85151002}};
		for (int[] row : table) {
			// Clearing per row makes get(0) this row's own resize call.
			ShadowLog.clear();
			SDLActivity.mSurface.surfaceChanged(holder, row[0], 10, 20);
			assertEquals("format " + row[0], String.format("onNativeResize(10, 20, 0x%08x)", row[1]), AndroidSystem.engineCalls().get(0));
		}
	}

	@Test
	public void surfaceCreatedRegistersTheAccelerometerAndDestroyedUnregistersAndWaitsForDestroyEGL() {
		assertTrue(SDLMain.mSurfaceCreated);
		assertTrue(sensors.hasListener(SDLActivity.mSurface));

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0.5f, -9.75f, 1f}).build());
		// The values reach the engine as x, y, z in the order the sensor gave them.
		assertEquals(Arrays.asList("onNativeAccel(0.5, -9.75, 1)"), AndroidSystem.engineCalls());

		// with no EGL context the engine's destroyEGL can't finish: the wait runs out at 2 s
		long before = System.currentTimeMillis();
		SDLActivity.mSurface.surfaceDestroyed(holder);
		long waited = System.currentTimeMillis() - before;
		assertTrue("waited " + waited, waited >= 1900 && waited < 3000);
		assertFalse(sensors.hasListener(SDLActivity.mSurface));
		// Only the second call is checked; surfaceDestroyed must have sent mcRenderSuspend() by
		// then.
		assertEquals("mcRenderSuspend()", AndroidSystem.engineCalls().get(1));
	}

	@Test
	public void onlyGainingFocusReachesTheEngine() {
		surface.onWindowFocusChanged(false);
		assertTrue(AndroidSystem.engineCalls().isEmpty());
		// Losing focus sends nothing, and gaining it sends mcScreenEvent(1).
		surface.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("mcScreenEvent(1)"), AndroidSystem.engineCalls());
	}

	@Test
	public void keyDownAndUpAreSentAndConsumedOtherActionsAreNot() {
		assertTrue(surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// ACTION_MULTIPLE is neither forwarded nor consumed; 4 in the expected calls is
		// KEYCODE_BACK's value.
		assertFalse(surface.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
		assertEquals(Arrays.asList("onNativeKeyDown(4)", "onNativeKeyUp(4)"), AndroidSystem.engineCalls());
	}

	@Test
	public void touchSendsTheChangedPointerAsDownOrUpAndTheOthersAsMove() {
		// The pointer index in the action bits is 1, so pointer id 7 goes as action 0 (down) and
		// id 5 as 2 (move). Each call is action, x, y, pressure, id, and each pointer reaches both
		// onNativeTouch and mcNativeTouch.
		assertTrue(surface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))));
		assertEquals(Arrays.asList(
				"onNativeTouch(2, 10, 20, 0.5, 5)", "mcNativeTouch(2, 10, 20, 0.5, 5)",
				"onNativeTouch(0, 30, 40, 1, 7)", "mcNativeTouch(0, 30, 40, 1, 7)"), AndroidSystem.engineCalls());

		ShadowLog.clear();
		// With no index bits, index 0 is the changed pointer: id 5 goes up as 1 and id 7 moves as
		// 2.
		surface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP));
		assertEquals(Arrays.asList(
				"onNativeTouch(1, 10, 20, 0.5, 5)", "mcNativeTouch(1, 10, 20, 0.5, 5)",
				"onNativeTouch(2, 30, 40, 1, 7)", "mcNativeTouch(2, 30, 40, 1, 7)"), AndroidSystem.engineCalls());

		ShadowLog.clear();
		// A plain move sends every pointer as 2.
		surface.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
		assertEquals(Arrays.asList(
				"onNativeTouch(2, 10, 20, 0.5, 5)", "mcNativeTouch(2, 10, 20, 0.5, 5)",
				"onNativeTouch(2, 30, 40, 1, 7)", "mcNativeTouch(2, 30, 40, 1, 7)"), AndroidSystem.engineCalls());
	}

	/** Pointer id 5 at (10, 20) with pressure 0.5, pointer id 7 at (30, 40) with pressure 1. */
	private static MotionEvent twoPointers(int action) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 5;
		ids[1].id = 7;
		coords[0].x = 10;
		coords[0].y = 20;
		coords[0].pressure = 0.5f;
		coords[1].x = 30;
		coords[1].y = 40;
		coords[1].pressure = 1f;
		// Two pointers with down and event time 0, precisions of 1 and every other flag, device
		// and source 0.
		return MotionEvent.obtain(0, 0, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void engineReachesEglThroughTheActivity() {
		// Robolectric has no EGL: its EGL class can't load, so initEGL gets as far as asking for it
		try {
			SDLActivity.initEGL(2, 0);
			fail("EGL under Robolectric");
		} catch (LinkageError noEgl) {
		}
		// With no context created, flip and destroy only log and return.
		SDLActivity.flipEGL();
		SDLActivity.destroyEGL();
		// Only the "SDL" tag's log is compared, in the order it was written.
		assertEquals(Arrays.asList("initEGL() waits for createSurface", "initEGL() wait finished", "Starting up OpenGL ES 2.0",
				"flipEGL() Context has not been created yet", "destroyEGL()", "destroyEGL() Context already destroyed"), AndroidSystem.logs("SDL"));
	}

	@Test
	public void notificationsSettingFlipsAndReachesTheEngineOnceItsMainStarted() {
		// Each call flips the setting; the flag starts on, so the first sends 0 and the second
		// sends 1.
		StatusBarNotifications.OnNotifications();
		StatusBarNotifications.OnNotifications();
		assertEquals(Arrays.asList("mcSetNotificationsEnabled(0)", "mcSetNotificationsEnabled(1)"), AndroidSystem.engineCalls());

		// Before the engine's main has started the flag still flips, but nothing reaches the
		// engine.
		SDLMain.mainInit = false;
		StatusBarNotifications.OnNotifications();
		SDLMain.mainInit = true;
		assertTrue(AndroidSystem.engineCalls().size() == 2);
		assertFalse(StatusBarNotifications.isNotifGameEnabled);
		// Flips the shared static flag back to true, the value it held when the test began.
		StatusBarNotifications.OnNotifications();
	}
}
