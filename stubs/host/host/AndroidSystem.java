// Stand-in for the parts of an Android device that Robolectric, the host here, leaves out: it
// gives the device its ANDROID_ID, runs the service that the game starts, and makes, changes,
// focuses and destroys the game's surface as a window would.
package host;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elravo.myclinic.SDLActivity;
import com.elravo.myclinic.StatusBarNotifications;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AndroidSystem {

	public static final String ANDROID_ID = "3f2a6c1be07d4a95";

	/** Gives the device its ANDROID_ID, which a device's Settings.Secure and Settings.System hold. */
	public static void setAndroidId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, ANDROID_ID);
	}

	/**
	 * Starts the game as a device does: the activity created, its service run, the activity started
	 * and resumed, its surface made, sized and focused.
	 */
	public static ActivityController<SDLActivity> launch(int format, int width, int height) {
		setAndroidId();
		ActivityController<SDLActivity> game = Robolectric.buildActivity(SDLActivity.class).create();
		runStartedServices(game.get());
		game.start().resume().visible();
		SurfaceView surface = surface(game.get());
		// Robolectric's fake holder never calls its callbacks, so the calls a window makes are
		// made here by hand.
		for (SurfaceHolder.Callback callback : callbacks(surface)) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), format, width, height);
		}
		surface.onWindowFocusChanged(true);
		return game;
	}

	/** Runs each service that the activity asked to start: created, then started. */
	public static void runStartedServices(Activity activity) {
		for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null; intent = shadowOf(activity).getNextStartedService()) {
			Log.i("AndroidSystem", "starting service " + intent.getComponent().getClassName());
			// Every intent starts StatusBarNotifications whatever class it names, where a device
			// starts the class named.
			Robolectric.buildService(StatusBarNotifications.class, intent).create().startCommand(0, 1);
		}
	}

	/** Takes the window away: the surface is destroyed, then the activity paused and stopped. */
	public static void close(ActivityController<SDLActivity> game) {
		SurfaceView surface = surface(game.get());
		for (SurfaceHolder.Callback callback : callbacks(surface))
			callback.surfaceDestroyed(surface.getHolder());
		game.pause().stop();
	}

	public static SurfaceView surface(Activity activity) {
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static List<SurfaceHolder.Callback> callbacks(SurfaceView surface) {
		ShadowSurfaceView shadow = Shadow.extract(surface);
		return new ArrayList<SurfaceHolder.Callback>(shadow.getFakeSurfaceHolder().getCallbacks());
	}

	/** Waits at most the given time for the engine's stand-in to receive the call. */
	public static boolean awaitEngineCall(String call, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !engineCalls().contains(call); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** What the engine's stand-in has received, oldest first. */
	public static List<String> engineCalls() {
		return logs("Engine");
	}

	/** The messages logged under the tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}
