package com.elravo.myclinic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elravo.gistat2.GIStat;
import com.elravo.myclinic.garsanex.RequestManager;
import com.elravo.yoxistat.YoxiStat;
import com.garsanex.offerwall.OfferManager;

/**
 * The game's activity: it shows the SDLSurface, starts the Java side's services and the engine's
 * main thread, and holds the calls between the engine and Java.
 */
public class SDLActivity extends Activity {

	/**
	 * Both are set in onCreate; the static EGL calls below need mSurface set first.
	 */
	public static SDLActivity mSingleton;
	protected static SDLSurface mSurface;

	private static final int STAT_APP_KEY = 1;
	private static final String STAT_SECRET_KEY = "STAT_SECRET_PLACEHOLDER";
	private static final String YOXISTAT_URL = "http://stats.example/add_metric.php";
	private static final String GETJAR_STAT_URL = "http://stats.example/getjar_stat.php";

	public OfferManager offerManager;

	// GetJar values that the engine keeps up to date, sent with a GetJar purchase
	public int GetJarExp;
	public int GetJarDollars;
	public int GetJarCB;
	public int GetJarLevel;

	static {
		// Loads libmain when the class initializes, before any native method of this class can
		// run.
		System.loadLibrary("main");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("SDL", "onCreate()");
		mSingleton = this;

		mSurface = new SDLSurface(getApplication());
		setContentView(mSurface);

		new RequestManager(this);
		offerManager = new OfferManager(this);
		EventCall.Init();
		startService(new Intent(this, StatusBarNotifications.class));

		GIStat.init(this, STAT_APP_KEY, STAT_SECRET_KEY);
		// YoxiStat posts with Apache's client, which ignores http.proxyHost: its server is a setting
		YoxiStat.init(this, STAT_APP_KEY, STAT_SECRET_KEY, System.getProperty("yoxistat.url", YOXISTAT_URL));

		// Started last, so the surface, the services and the stats exist before the engine's main
		// runs.
		new Thread(new SDLMain(), "SDLThread").start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("SDL", "onResume()");
		GIStat.resume();
		// onResume can run again after onPause without an onStop between, so resume may come more
		// often than suspend.
		YoxiStat.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("SDL", "onStop()");
		GIStat.suspend();
		YoxiStat.suspend();
	}

	/**
	 * Sends a GetJar purchase's stat request to the game's server.
	 */
	public void SendGetJarStat(String request, String transactionId) {
		Log.v("GetJAR", "SendGetJarStat for transaction " + transactionId);
		RequestManager.instance().sendSimpleGetStat(GETJAR_STAT_URL, request, 10000, true);
	}

	// EGL calls from the engine, through the activity to its surface
	public static boolean initEGL(int majorVersion, int minorVersion) {
		// This needs onCreate to have run; mSurface is only set there.
		return mSurface.initEGL(majorVersion, minorVersion);
	}

	public static void flipEGL() {
		mSurface.flipEGL();
	}

	public static void destroyEGL() {
		mSurface.destroyEGL();
	}

	// C functions of the engine
	public native void GetJarCallback(int position, int price);
	public native void mcNativeBiling(int type, int productId);
	public static native void onNativeResize(int x, int y, int format);
	public static native void onNativeKeyDown(int keycode);
	public static native void onNativeKeyUp(int keycode);
	public static native void onNativeTouch(int action, float x, float y, float p, int id);
	public static native void onNativeAccel(float x, float y, float z);
}
