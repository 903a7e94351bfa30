/*
 * Tests the more-games dialog, the signature check on server answers in
 * RequestManager.parseJSONResponse, and the special-offer dialog, all against the fake game
 * servers. Setup launches the game, drops the requests made at start-up, and clears
 * MoregamesWindow's static controller so each test loads the list afresh. The dialogs load and
 * fill in off the test thread and update views through the main looper, so awaitTrue idles that
 * looper while it polls. Buttons are clicked through the list adapter's views, and their results
 * are read as the activity's next started intent.
 */
package com.elravo.myclinic.garsanex;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.myclinic.R;
import com.elravo.myclinic.SDLActivity;
import com.garsanex.offerwall.OfferObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

	static final String MORE_GAMES = "offer.example/ourgames.php";

	GameServers servers;
	ActivityController<SDLActivity> game;
	SDLActivity activity;

	@Before
	public void launch() throws Exception {
		servers = GameServers.start();
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		activity = game.get();
		servers.reset();
		// a new process of the game: no more-games list loaded yet
		Field controller = MoregamesWindow.class.getDeclaredField("mController");
		controller.setAccessible(true);
		controller.set(null, null);
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void moreGamesListsEachGameWithItsButtonAndIcon() throws Exception {
		PackageInfo country = new PackageInfo();
		country.packageName = "com.elravo.mycountry";
		country.versionCode = 10;
		// An installed package with versionCode 10 makes its row show as installed but older; the
		// list's data comes from the fake server.
		shadowOf(activity.getPackageManager()).installPackage(country);
		// One icon answers 404, so its row must still show an image, checked below by colour.
		servers.answer("offer.example/icons/missing.png", 404, "");

		new MoregamesWindow();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The progress bar shows while the list loads.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar1).getVisibility());
		GameServers.Request request = servers.await(5000, MORE_GAMES);
		// The request must go over https and carry action=mg and platform=android.
		assertTrue("the device's ids go over https", request.secure);
		assertEquals("mg", request.param("action"));
		assertEquals("android", request.param("platform"));
		final ListView list = (ListView) dialog.findViewById(R.id.listview);
		awaitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.progressBar1).getVisibility() == View.GONE;
			}
		});
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, dialog.findViewById(R.id.textView_failload).getVisibility());

		View clinic = list.getAdapter().getView(0, null, list);
		assertEquals("My Clinic", ((TextView) clinic.findViewById(R.id.package_caption)).getText().toString());
		assertEquals("Run your own clinic", ((TextView) clinic.findViewById(R.id.package_desc)).getText().toString());
		// drawableId compares the resource the background was built from: own game installed gives
		// play, older gives update, absent gives install.
		assertEquals("installed, not older", R.drawable.play, drawableId(clinic.findViewById(R.id.button_action).getBackground()));
		View country12 = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, country12.findViewById(R.id.package_desc).getVisibility());
		assertEquals("installed, older", R.drawable.update, drawableId(country12.findViewById(R.id.button_action).getBackground()));
		assertEquals(R.drawable.install, drawableId(list.getAdapter().getView(2, null, list).findViewById(R.id.button_action).getBackground()));

		awaitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.image)).getVisibility() == View.VISIBLE;
			}
		});
		// Every row's icon is requested, the missing one too.
		for (String icon : new String[] {"myclinic.png", "mycountry.png", "missing.png"})
			assertNotNull(icon, servers.await(5000, "offer.example/icons/" + icon));
		// Only the centre pixel's RGB is compared, with alpha masked off.
		assertEquals(0x43A047, color(list.getAdapter().getView(0, null, list)));
		assertEquals("noicon", 0x9E9E9E, color(list.getAdapter().getView(2, null, list)));

		list.getAdapter().getView(0, null, list).findViewById(R.id.button_action).performClick();
		// Playing the installed game starts an activity in its package and closes the dialog.
		assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void buttonOfAGameToInstallOrUpdateOpensItsPage() throws Exception {
		new MoregamesWindow();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView list = (ListView) dialog.findViewById(R.id.listview);
		awaitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// The older game's button opens its page URL instead of the store.
		list.getAdapter().getView(1, null, list).findViewById(R.id.button_action).performClick();
		assertEquals("http://offer.example/get/mycountry", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// No wait here: the list loaded by the first window is reused.
		new MoregamesWindow();
		ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		again.getAdapter().getView(2, null, again).findViewById(R.id.button_action).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// A game that is not installed opens the store's details page for its package.
		assertEquals("market://details?id=com.elravo.mypet", market.getDataString());

		Dialog third = ShadowDialog.getLatestDialog();
		third.findViewById(R.id.but_close).performClick();
		assertFalse(third.isShowing());
	}

	@Test
	public void withNoServerTheProgressGoesAndFailedToLoadShows() throws Exception {
		// A status of 0 from the fake server makes the load fail, hiding the progress bar and
		// showing the failure text.
		servers.answer(MORE_GAMES, 0, "");
		new MoregamesWindow();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		awaitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.progressBar1).getVisibility() == View.GONE;
			}
		});
		TextView failed = (TextView) dialog.findViewById(R.id.textView_failload);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertEquals(activity.getString(R.string.failLoadPage), failed.getText().toString());
	}

	@Test
	public void responseNeedsItsHashTheRequestsRandAndNoError() throws Exception {
		RequestManager manager = RequestManager.instance();
		String json = "{\"rand\":\"123456789\",\"data\":[{\"package\":\"p\",\"latestBuild\":3,\"size\":1.5}]}";
		// The answer must hold hash=MD5(json + salt)&json=..., and its rand must equal the number
		// passed in. Whole numbers come back as Integer and decimals as Double.
		HashMap<String, Object> good = manager.parseJSONResponse(123456789, signed(json));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> first = ((ArrayList<HashMap<String, Object>>) good.get("data")).get(0);
		assertEquals(Integer.valueOf(3), first.get("latestBuild"));
		assertEquals(1.5, first.get("size"));
		assertEquals("p", first.get("package"));

		assertNull("bad hash", manager.parseJSONResponse(123456789, "hash=0123&json=" + json));
		assertNull("another rand", manager.parseJSONResponse(987654321, signed(json)));
		assertNull("no hash part", manager.parseJSONResponse(123456789, "json=" + json));

		// An error answer is returned with only error and msg, 2 entries, even though its rand "2"
		// differs from the request's 1.
		HashMap<String, Object> error = manager.parseJSONResponse(1, signed("{\"error\":5,\"msg\":\"maintenance\",\"rand\":\"2\"}"));
		assertEquals(Integer.valueOf(5), error.get("error"));
		assertEquals("maintenance", error.get("msg"));
		assertEquals(2, error.size());
	}

	@Test
	public void specialOfferShowsTheOfferAndItsButtonOpensTheOffer() throws Exception {
		OfferObj offer = new OfferObj();
		offer.windowTitle = "Special offer";
		offer.name = "Farm Story";
		offer.terms = "Install and play to level 3";
		offer.cost = "free";
		offer.amount = 40;
		offer.buttonText = "Get it";
		offer.iconURL = "http://offer.example/icons/farm.png";
		offer.appURL = "http://offer.example/get/farm";

		// The constructor shows the dialog at once and sets the static shown flag.
		new SpecialOfferWindow(offer);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(SpecialOfferWindow.shown);
		assertEquals("Special offer", text(dialog, R.id.offerTitle));
		assertEquals("Install and play to level 3", text(dialog, R.id.textAppTerms));
		assertEquals("Farm Story", text(dialog, R.id.textAppName));
		// Cost and amount are shown inside the "Cost: " and "Reward: ... Gold" wording.
		assertEquals("Cost: free", text(dialog, R.id.textAppCost));
		assertEquals("Reward: 40 Gold", text(dialog, R.id.textAppAward));
		assertNotNull(servers.await(5000, "offer.example/icons/farm.png"));
		awaitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.imageGame).getVisibility() == View.VISIBLE;
			}
		});

		Button download = (Button) dialog.findViewById(R.id.button_download);
		assertEquals("Get it", download.getText().toString());
		// The download button opens appURL and closes the dialog.
		download.performClick();
		assertEquals("http://offer.example/get/farm", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		// shown is only cleared once the main looper runs the dismissal's queued work.
		ShadowLooper.idleMainLooper();
		assertFalse(SpecialOfferWindow.shown);
	}

	static String signed(String json) throws Exception {
		// Builds an answer the way parseJSONResponse expects a valid one: MD5 of the JSON plus the
		// shared salt, then the JSON.
		return "hash=" + GameServers.md5(json + GameServers.REQUEST_SALT) + "&json=" + json;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The colour of a game cell's icon. */
	static int color(View cell) {
		Bitmap icon = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap();
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) & 0xFFFFFF;
	}

	static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Lets the main looper run, as the UI thread does, until the condition holds (5 s at most). */
	static void awaitTrue(Callable<Boolean> condition) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s; the final assert fails if the condition still
		// doesn't hold.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}
}
