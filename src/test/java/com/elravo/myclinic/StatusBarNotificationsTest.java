/*
 * Exercises when StatusBarNotifications posts, holds or drops its text: before its service runs,
 * when switched off, when replaced, when saved in the "StatusBar_Save" preferences, and when a
 * push server answer arrives. Setup starts the fake servers and resets the static flags and
 * pending text before launching, then clears the recorded requests. Posting happens off the test
 * thread, so the helpers poll the shadow NotificationManager or the "MCdev" log 150 times at 20
 * ms, about 3 s, before failing.
 */
package com.elravo.myclinic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationsTest {

	static final String PUSH = "push-server.example/notif.php";

	GameServers servers;
	ActivityController<SDLActivity> game;

	@Before
	public void launch() throws Exception {
		servers = GameServers.start();
		StatusBarNotifications.setActive(true);
		StatusBarNotifications.isEnabled = 0;
		StatusBarNotifications.notificationToGoString = "";
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		servers.reset();
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void notificationAskedForBeforeTheServiceRunsIsSentWhenItStarts() throws Exception {
		// With no service instance, SendNotification has to keep the text until the service
		// starts.
		StatusBarNotifications.singleton = null;
		StatusBarNotifications.SendNotification("Your clinic misses you", 1);
		assertFalse(StatusBarNotifications.isRunning());

		// startCommand(0, 1) passes flags 0 and start id 1; starting the service is what posts the
		// held text.
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		Notification posted = awaitPosted("Your clinic misses you");
		assertEquals("My Clinic", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, posted.icon);
		// The notification's content intent must open SDLActivity.
		assertEquals(SDLActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationIsNotPostedWhenSwitchedOffInactiveOrReplaced() throws Exception {
		// Each gate is turned off, a send is expected to log its own cancel reason, and the gate
		// is then turned back on.
		StatusBarNotifications.setActive(false);
		StatusBarNotifications.SendNotification("a", 0);
		awaitLog("SendNotification cancelled: not active");
		StatusBarNotifications.setActive(true);

		StatusBarNotifications.SetNotificationEnabled(false);
		StatusBarNotifications.SendNotification("b", 0);
		awaitLog("SendNotification cancelled: not enabled");
		StatusBarNotifications.SetNotificationEnabled(true);

		// OnNotifications flips the game's own switch off, and the second call turns it back on.
		StatusBarNotifications.OnNotifications();
		StatusBarNotifications.SendNotification("c", 0);
		awaitLog("SendNotification cancelled: game disabled");
		StatusBarNotifications.OnNotifications();
		assertTrue(notifications().isEmpty());

		// "old" waits 1 s and "new" 0 s; once "new" has replaced the pending text, "old" is
		// dropped as wrong text, so only one notification remains.
		StatusBarNotifications.SendNotification("old", 1);
		StatusBarNotifications.SendNotification("new", 0);
		awaitPosted("new");
		awaitLog("SendNotification cancelled: wrong text");
		assertEquals(1, notifications().size());
	}

	@Test
	public void savedNotificationWhoseTimeHasNotComeIsBroughtBackOnStart() throws Exception {
		// A 60 s delay stores both notif_text and the due time notif_time.
		StatusBarNotifications.SendNotification("Come back tomorrow", 60);
		SharedPreferences saved = game.get().getSharedPreferences("StatusBar_Save", 0);
		assertEquals("Come back tomorrow", saved.getString("notif_text", null));

		// Clearing the in-memory text lets the service start show that it was read back from the
		// preferences.
		StatusBarNotifications.notificationToGoString = "";
		ShadowLog.clear();
		long due = saved.getLong("notif_time", 0), before = System.currentTimeMillis();
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		assertEquals("Come back tomorrow", StatusBarNotifications.notificationToGoString);
		long delay = awaitDelay("SendNotification in progress, text: Come back tomorrow time: ");
		// The logged delay is in seconds and must lie between the time left now and the time left
		// before the start. For example, with 59.9 s left at start and 59.8 s now, it must be 59.
		assertTrue("time: " + delay, (due - System.currentTimeMillis()) / 1000 <= delay && delay <= (due - before) / 1000);

		// A saved due time already past is not brought back.
		saved.edit().putLong("notif_time", System.currentTimeMillis() - 1000).commit();
		StatusBarNotifications.notificationToGoString = "";
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		assertEquals("", StatusBarNotifications.notificationToGoString);
	}

	@Test
	public void pushServerAnswerSchedulesItsTextForItsTime() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// The answer reads id;due time in Unix seconds;text, and a due time 1 s ahead gets posted.
		servers.answer(PUSH, 200, "7;" + (now + 1) + ";Patients are waiting");
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		assertNotNull(servers.await(5000, PUSH));
		awaitPosted("Patients are waiting");

		long due = System.currentTimeMillis() / 1000 + 3600;
		servers.answer(PUSH, 200, "8;" + due + ";Tomorrow's patients");
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		long delay = awaitDelay("StatusBarNotifications: adding new push: Tomorrow's patients after: ");
		// An answer due in 3600 s must be scheduled after at most 3600 s and no fewer than the
		// seconds still left.
		assertTrue("after: " + delay, due - System.currentTimeMillis() / 1000 <= delay && delay <= 3600);
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
		// A third start shows the last answer kept in the preferences and read back into
		// serverNotificationText.
		assertEquals("the saved answer read back", "Tomorrow's patients", StatusBarNotifications.serverNotificationText);
	}

	@Test
	public void pushAnswerNeedsThreePartsANumberAndATimeToCome() throws Exception {
		SharedPreferences saved = game.get().getSharedPreferences("StatusBar_Save", 0);
		// Two parts, or a time that is not a number, save nothing.
		StatusBarNotifications.ByteArrayLoaded("1;2".getBytes(), "status_bar");
		StatusBarNotifications.ByteArrayLoaded("1;soon;text".getBytes(), "status_bar");
		assertNull(saved.getString("server_notifText", null));

		// A time of 0 or one in the past is still saved, but it is never scheduled, as the missing
		// "adding new push" log shows.
		StatusBarNotifications.ByteArrayLoaded("1;0;never".getBytes(), "status_bar");
		assertEquals("never", saved.getString("server_notifText", null));
		StatusBarNotifications.ByteArrayLoaded(("1;" + (System.currentTimeMillis() / 1000 - 60) + ";past").getBytes(), "status_bar");
		assertEquals("past", saved.getString("server_notifText", null));
		assertFalse(AndroidSystem.logs("MCdev").toString().contains("adding new push"));
	}

	List<Notification> notifications() {
		// Needs StatusBarNotifications.singleton set, since its NotificationManager shadow holds
		// the posts.
		NotificationManager manager = (NotificationManager) StatusBarNotifications.singleton.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	Notification awaitPosted(String text) throws InterruptedException {
		for (int i = 0; i < 150; i++, Thread.sleep(20))
			for (Notification n : notifications())
				if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					return n;
		throw new AssertionError("not posted: " + text);
	}

	static void awaitLog(String message) throws InterruptedException {
		for (int i = 0; i < 150; i++, Thread.sleep(20))
			if (AndroidSystem.logs("MCdev").contains(message))
				return;
		throw new AssertionError("not logged: " + message);
	}

	/** Waits for the message that begins with the prefix and gives the delay that ends it. */
	static long awaitDelay(String prefix) throws InterruptedException {
		for (int i = 0; i < 150; i++, Thread.sleep(20))
			for (String message : AndroidSystem.logs("MCdev"))
				if (message.startsWith(prefix))
					return Long.parseLong(message.substring(prefix.length()));
		throw new AssertionError("not logged: " + prefix);
	}
}
