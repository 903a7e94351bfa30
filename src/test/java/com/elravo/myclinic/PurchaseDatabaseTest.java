/*
 * Checks that the purchase store from PurchaseDatabase.GetInstance gives the same order records
 * whether it is backed by an SQLite database or by a binary file in the app's files directory.
 * Each test launches the activity and clears the cached store so GetInstance chooses again. It
 * then leaves nothing in place, creates the file, or blocks the database path, and runs the shared
 * assertStoreRules. An order stays reachable until both the user-received and the server-received
 * flags are set for it.
 */
package com.elravo.myclinic;

import android.graphics.PixelFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import host.AndroidSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

	ActivityController<SDLActivity> game;
	SDLActivity activity;

	@Before
	public void launch() throws Exception {
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		activity = game.get();
		// a new process of the game: no store made yet
		Field singleton = PurchaseDatabase.class.getDeclaredField("mSingleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void sqliteStoreKeepsAnOrderUntilBothHaveReceivedIt() {
		PurchaseDatabase store = PurchaseDatabase.GetInstance(activity);
		// Repeated GetInstance calls hand back the one cached store.
		assertSame(store, PurchaseDatabase.GetInstance(activity));
		assertStoreRules(store);
		assertTrue(activity.getDatabasePath("mycountry.db").exists());
		assertFalse(activity.getFileStreamPath("mc_db.bin").exists());
	}

	@Test
	public void fileStoreIsUsedWhenItsFileExists() throws Exception {
		// An empty file under the store's name is enough for GetInstance to pick the file store,
		// and then no database file is created.
		activity.openFileOutput("mc_db.bin", 0).close();
		assertStoreRules(PurchaseDatabase.GetInstance(activity));
		assertFalse(activity.getDatabasePath("mycountry.db").exists());
	}

	@Test
	public void fileStoreIsUsedWhenTheDatabaseCantBeOpened() {
		// A directory sitting at the database's path stops it from opening, and the store is
		// expected to fall back to writing its file.
		activity.getDatabasePath("mycountry.db").mkdirs();
		assertStoreRules(PurchaseDatabase.GetInstance(activity));
		assertTrue(activity.getFileStreamPath("mc_db.bin").exists());
	}

	/** The same results from either store, through a new instance too. */
	void assertStoreRules(PurchaseDatabase store) {
		store.insertOrder("order-1", "gold_100", Consts.PurchaseState.PURCHASED, 1000L, "payload-1");
		store.insertOrder("order-2", "gold_500", Consts.PurchaseState.REFUNDED, 2000L, "payload-2");
		// With true the query gives the first order the user has not received yet; with false, the
		// first one the server has not received. Fields come back as strings, so PURCHASED reads
		// "0" and the time reads "1000".
		PurchaseDatabase.FileDBRecord first = store.queryAllPurchasedItems(true);
		assertEquals("order-1", first.orderID);
		assertEquals("gold_100", first.productID);
		assertEquals("payload-1", first.developerPayload);
		assertEquals("0", first.state);
		assertEquals("1000", first.purchaseTime);
		assertEquals(0, first.userRecv);
		assertEquals(0, first.serverRecv);

		store.userReceivedItem("order-1");
		assertEquals("order-2", store.queryAllPurchasedItems(true).orderID);
		assertEquals("order-1", store.queryAllPurchasedItems(false).orderID);

		// A second instance built directly, not through GetInstance, must still see order-1's user
		// flag, so the flags have to be persisted and not just held in one object.
		PurchaseDatabase again = new PurchaseDatabase(activity);
		PurchaseDatabase.FileDBRecord kept = again.queryAllPurchasedItems(false);
		assertEquals("order-1", kept.orderID);
		assertEquals(1, kept.userRecv);

		again.serverReceivedItem("order-1");
		assertEquals("order-2", again.queryAllPurchasedItems(false).orderID);
		again.serverReceivedItem("order-2");
		// order-2 is now server-received but not user-received, so only the true query still finds
		// it.
		assertEquals("order-2", again.queryAllPurchasedItems(true).orderID);
		assertNull(again.queryAllPurchasedItems(false));
		again.userReceivedItem("order-2");
		assertNull(again.queryAllPurchasedItems(true));
		// With every flag set on both orders, even a fresh instance finds nothing.
		assertNull(new PurchaseDatabase(activity).queryAllPurchasedItems(false));
	}
}
