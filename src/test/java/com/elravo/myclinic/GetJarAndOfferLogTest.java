/*
 * Robolectric tests of the GetJar handling around SDLActivity and of OfferLog. A recommended price
 * and a purchase must reach the engine's native calls, and a purchase also posts a stat to STAT
 * built from the activity's GetJar fields. A close clears the reward preferences, and a new
 * OfferLog reads back earlier transactions. Engine calls are observed through AndroidSystem.
 */
package com.elravo.myclinic;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.garsanex.offerwall.TransactionObj;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GetJarAndOfferLogTest {

	static final String STAT = "stats.example/getjar_stat.php";

	GameServers servers;
	ActivityController<SDLActivity> game;
	SDLActivity activity;

	@Before
	public void launch() throws Exception {
		servers = GameServers.start();
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		activity = game.get();
		servers.reset();
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void recommendedPriceReachesTheEngine() throws Exception {
		// Position 3 and price 250 must reach GetJarCallback unchanged.
		new GetJarRecomendedPrice(activity, 3).recommendedPriceEvent(250);
		assertTrue(AndroidSystem.awaitEngineCall("GetJarCallback(3, 250)", 1000));
	}

	@Test
	public void purchaseSendsItsStatAndTellsTheEngine() throws Exception {
		// These fields are set before the purchase, so the stat must carry the engine's current
		// values.
		activity.GetJarExp = 1200;
		activity.GetJarDollars = 35;
		activity.GetJarCB = 7;
		activity.GetJarLevel = 9;
		purchase("1005", "500 Gold coins", "tx-42");
		GameServers.Request stat = servers.await(5000, STAT, "transaction_id=tx-42&");
		assertEquals(AndroidSystem.ANDROID_ID, stat.param("SID"));
		// Both amount and comment are 500, the number at the start of the product name "500 Gold
		// coins".
		assertEquals("500", stat.param("amount"));
		assertEquals("500", stat.param("comment"));
		// Product 1005 gives payment_source 2, and the engine gets mcNativeBiling(2, 1005).
		// Product 999 below gives 1.
		assertEquals("2", stat.param("payment_source"));
		assertEquals("1200", stat.param("experience"));
		assertEquals("35", stat.param("ballance"));
		assertEquals("7", stat.param("ballance2"));
		assertEquals("9", stat.param("level"));
		long timestamp = Long.parseLong(stat.param("timestamp"));
		// The timestamp is the current Unix time in seconds, allowed to be 10 s off.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 10);
		assertEquals("money", stat.param("action"));
		assertTrue(AndroidSystem.engineCalls().contains("mcNativeBiling(2, 1005)"));

		purchase("999", "20 Gems", "tx-43");
		assertEquals("1", servers.await(5000, STAT, "transaction_id=tx-43&").param("payment_source"));
	}

	void purchase(String productId, String productName, String transactionId) {
		Bundle result = new Bundle();
		result.putSerializable("response", new PurchaseSucceededResponse(productId, productName, 1, transactionId));
		// Delivers the response to the receiver as a result with code 0.
		new RewardsReceiver(activity).send(0, result);
	}

	@Test
	public void closeClearsTheShownRewards() {
		SharedPreferences prefs = activity.getSharedPreferences("peaceful_penguin_advanced_prefs", 0);
		// The unrelated key "other" shows that only the two reward keys are removed.
		prefs.edit().putBoolean("ppa_show_rewards", true).putString("ppa_show_rewards_prod_id", "1005").putInt("other", 1).commit();
		Bundle result = new Bundle();
		result.putSerializable("response", new CloseResponse());
		new RewardsReceiver(activity).send(0, result);
		assertFalse(prefs.contains("ppa_show_rewards"));
		assertFalse(prefs.contains("ppa_show_rewards_prod_id"));
		assertTrue(prefs.contains("other"));
	}

	@Test
	public void offerLogAppendsEachTransactionAndANewLogReadsThemBack() {
		OfferLog log = new OfferLog();
		log.insert(transaction("game-1", "t-1", 50));
		log.insert(transaction("game-2", "t-2", 75));
		// A new log reads the records from its file in insertion order, with completed still
		// false.
		OfferLog again = new OfferLog();
		assertEquals(2, again.fileRecords.size());
		OfferLog.Transaction second = again.fileRecords.get(1);
		assertEquals("game-2", second.gameId);
		assertEquals("t-2", second.transactionId);
		assertEquals(75, second.money);
		assertFalse(second.completed);
		assertEquals("game-1", again.fileRecords.get(0).gameId);
	}

	static TransactionObj transaction(String gameId, String transactionId, int money) {
		TransactionObj t = new TransactionObj();
		t.gameId = gameId;
		t.transactionId = transactionId;
		t.money = money;
		return t;
	}
}
