// Stand-in for a device that starts the game: under Robolectric, with the servers' stand-in as
// its network, it launches SDLActivity as AndroidSystem describes, lets it run for a moment, then
// closes it, and prints the log of the activity, its service and the engine's stand-in.
// Run: mvn -q test -Dtest=GameLauncher
package host;

import android.graphics.PixelFormat;

import com.elravo.myclinic.SDLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		GameServers.start();
		ActivityController<SDLActivity> game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		AndroidSystem.close(game);
		System.out.println("Engine received: " + AndroidSystem.engineCalls());
	}
}
