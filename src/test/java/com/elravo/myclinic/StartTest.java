/*
 * Launches the game once at 480 by 320 in RGB_565 and checks everything that start-up is expected
 * to bring up: the activity singleton, the request and offer managers, the notification service,
 * the stats and push requests, the engine's init and first resize, and the device id.
 */
package com.elravo.myclinic;

import android.graphics.PixelFormat;

import com.elravo.myclinic.garsanex.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchStartsTheEngineTheServiceAndTheStats() throws Exception {
		GameServers servers = GameServers.start();
		// Dropping earlier requests means the awaits below can only match ones made by this
		// launch.
		servers.reset();
		ActivityController<SDLActivity> game = AndroidSystem.launch(PixelFormat.RGB_565, 480, 320);

		assertSame(game.get(), SDLActivity.mSingleton);
		assertNotNull(RequestManager.instance());
		assertNotNull(game.get().offerManager);
		assertTrue(StatusBarNotifications.isRunning());
		// Waits up to 5 s for one request whose URL holds both fragments.
		assertNotNull("GIStat's device info", servers.await(5000, "/stats.html?", "m=di&"));
		assertNotNull("the push server asked", servers.await(5000, "push-server.example/notif.php"));
		assertTrue(AndroidSystem.awaitEngineCall("nativeInit()", 2000));
		assertTrue(SDLMain.mainInit);
		// The resize carries the launch size with the format code the surface tests use for
		// RGB_565.
		assertTrue(AndroidSystem.engineCalls().contains("onNativeResize(480, 320, 0x85151002)"));
		// EventCall.DEV_ID must take the ANDROID_ID the host reports.
		assertEquals(AndroidSystem.ANDROID_ID, EventCall.DEV_ID);
		AndroidSystem.close(game);
	}
}
