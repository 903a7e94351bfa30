/*
 * Robolectric tests of EventCall's referral event reports while SDLActivity runs. Each test resets
 * EventCall's static state as a new process has it, launches the game, then clears the startup
 * traffic. Tests toggle events 0 to 2 and await the resulting requests to FIRST and SECOND. sent
 * keeps a count per event, and waitingEvent marks a request in flight.
 */
package com.elravo.myclinic;

import android.graphics.PixelFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventCallTest {

	/**
	 * Events 0, 1 and 2 reach FIRST as e=3, e=4 and e=5.
	 */
	static final String FIRST = "logs.stats-server.example/stats.html";
	static final String SECOND = "1.trace.multiclick.ru/";

	GameServers servers;
	ActivityController<SDLActivity> game;

	@Before
	public void launch() throws Exception {
		servers = GameServers.start();
		// The reset comes before launch so that onCreate's EventCall.Init starts from the fresh
		// state. The servers reset after launch drops what startup sent.
		newProcess();
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		servers.reset();
	}

	@After
	public void close() {
		game.pause().stop();
	}

	/** EventCall's state as a new process of the game has it. */
	static void newProcess() {
		EventCall.REF_ID = "";
		EventCall.source_type = -1;
		EventCall.sent = new int[3];
		EventCall.occured = new int[3];
		EventCall.waitingEvent = -1;
		// -1 in both waiting fields means no request is in flight.
		EventCall.waitingNet = -1;
	}

	@Test
	public void eachEventIsSentOnceToTheFirstNetworkAndLoadOnEveryOccurrence() throws Exception {
		// SetRef keeps only the text before the first '&'.
		EventCall.SetRef("campaign7&utm_source=x");
		assertEquals("campaign7", EventCall.GetRef());
		EventCall.ToggleEvent(0);
		GameServers.Request install = servers.await(5000, FIRST, "e=3&");
		// The install carries p=66, the Android id as u and the referrer as r. The load event that
		// follows has no r.
		assertEquals("66", install.param("p"));
		assertEquals(AndroidSystem.ANDROID_ID, install.param("u"));
		assertEquals("campaign7", install.param("r"));

		EventCall.ToggleEvent(1);
		assertNull(servers.await(5000, FIRST, "e=4&").param("r"));
		EventCall.ToggleEvent(2);
		assertNotNull(servers.await(5000, FIRST, "e=5&"));
		// Event 2 is also passed on to the offer wall, seen here in its log.
		assertTrue(AndroidSystem.logs("OfferWall").contains("sendEvent(10, null)"));

		// A second event 0 sends nothing; event 1 sends load again.
		EventCall.ToggleEvent(0);
		EventCall.ToggleEvent(1);
		assertNotNull("load again", servers.await(5000, FIRST, "e=4&"));
		assertNull("install once", servers.await(500, FIRST));
		assertNull(servers.await(100, SECOND));
	}

	@Test
	public void secondNetworkGetsInstallAndPlayedOnceMoreByName() throws Exception {
		// With this referrer, SECOND also gets INSTALL and EFFECTIVE_INSTALL, once each, on top of
		// FIRST's three events.
		EventCall.SetRef("mca_1&x=2");
		EventCall.ToggleEvent(0);
		EventCall.ToggleEvent(1);
		EventCall.ToggleEvent(2);
		for (String e : new String[] {"e=3&", "e=4&", "e=5&"})
			assertNotNull(e, servers.await(5000, FIRST, e));
		for (String action : new String[] {"INSTALL", "EFFECTIVE_INSTALL"}) {
			GameServers.Request r = servers.await(5000, SECOND, "action=" + action + "&");
			assertEquals("YOUR_PARTNER_ID", r.param("partner_id"));
			assertEquals("myclinic_Android", r.param("dest"));
			assertTrue(r.param("ip").length() > 0);
		}
		assertNull(servers.await(500, SECOND));
		assertEquals(Arrays.asList(3, 1, 3), Arrays.asList(EventCall.sent[0], EventCall.sent[1], EventCall.sent[2]));
	}

	@Test
	public void whatWasSentSurvivesARestart() throws Exception {
		EventCall.SetRef("campaign7");
		EventCall.ToggleEvent(0);
		assertNotNull(servers.await(5000, FIRST, "e=3&"));
		// Waits for the answer to be recorded before the simulated restart. Init then reloads the
		// referrer and sent, so the install is not repeated.
		awaitIdle();

		newProcess();
		EventCall.Init();
		assertEquals("campaign7", EventCall.GetRef());
		assertEquals(1, EventCall.sent[0]);
		assertNull(servers.await(500, FIRST));
	}

	@Test
	public void withNoReferrerNothingIsSent() throws Exception {
		// Without a referrer, toggling sends nothing, and SetRef(null) is accepted.
		EventCall.ToggleEvent(0);
		EventCall.SetRef(null);
		EventCall.ToggleEvent(2);
		assertNull(servers.await(500, FIRST));
	}

	@Test
	public void onlyA200CountsAsSentAndAFailedEventIsTriedOnTheNextPush() throws Exception {
		// A 404, and then a broken answer with status 0, both leave sent[0] at 0. Each later
		// toggle first retries the install, and after a success the new event follows.
		servers.answer(FIRST, 404, "");
		EventCall.SetRef("campaign7");
		EventCall.ToggleEvent(0);
		assertNotNull(servers.await(5000, FIRST, "e=3&"));
		awaitIdle();
		assertEquals(0, EventCall.sent[0]);

		servers.answer(FIRST, 0, "");
		EventCall.ToggleEvent(1);
		assertNotNull(servers.await(5000, FIRST, "e=3&"));
		awaitIdle();
		assertEquals(0, EventCall.sent[0]);

		servers.reset();
		EventCall.ToggleEvent(1);
		assertNotNull(servers.await(5000, FIRST, "e=3&"));
		assertNotNull("the next, after the success", servers.await(5000, FIRST, "e=4&"));
	}

	/** Waits until no request of EventCall's is in flight. */
	static void awaitIdle() throws InterruptedException {
		// Polls up to 100 times every 20 ms, then pauses 50 ms more so the result of the request
		// can be stored.
		for (int i = 0; i < 100 && EventCall.waitingEvent != -1; i++)
			Thread.sleep(20);
		Thread.sleep(50);
	}
}
