/*
 * Robolectric tests of GIStat against a local GameServers endpoint. They cover request signing,
 * checked through SignedQuery, and retries held in GIStatRequestStorage. They also cover the
 * stored anticheat clock check, daily currency flows, session length and device info. GIStat reads
 * time through a TimeDelegate that returns the field now, so a test moves the clock by changing
 * that field. Each test starts after init has sent the first-run device info, and ends with
 * suspend and both hooks cleared.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.SignedQuery;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;
import com.elravo.gistat2.log.CustomLog;
import com.elravo.gistat2.log.CustomLogListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GIStatTest {

	static final String SECRET = "gistat-secret";
	static final long DAY = 86400;
	/**
	 * A day number: now starts one hour into it, 19700 * 86400 + 3600 = 1702083600.
	 */
	static final long DAY_ONE = 19700;

	GameServers servers;
	Context context;
	long now = DAY_ONE * DAY + 3600;
	final List<String> logTags = new ArrayList<String>();

	@Before
	public void init() throws Exception {
		AndroidSystem.setAndroidId();
		servers = GameServers.start();
		servers.reset();
		context = RuntimeEnvironment.getApplication();
		// Only the tags are kept; the session test later checks which classes logged.
		CustomLog.setLogListener(new CustomLogListener() {
			public void log(int level, String tag, String s) {
				logTags.add(tag);
			}
		});
		// The delegate reads now at each call, so changes to the field take effect at once.
		GIStat.setTimeDelegate(new GIStat.TimeDelegate() {
			public long getCurrentUnixTime() {
				return now;
			}
		});
		initGIStat();
		// await blocks up to 5000 ms for a request containing the fragment. The trailing & keeps
		// "m=di" from matching a longer metric name.
		assertNotNull("device info on the first run", servers.await(5000, "m=di&"));
	}

	void initGIStat() {
		GIStat.init(context, 7, SECRET, servers.url("/stats.html"));
	}

	@After
	public void suspend() {
		GIStat.suspend();
		// Clearing both hooks keeps this test's clock and listener out of later tests.
		GIStat.setTimeDelegate(null);
		CustomLog.setLogListener(null);
	}

	@Test
	public void deviceInfoIsSentAgainOnlyAfterFourteenDays() throws Exception {
		GIStat.suspend();
		// 13 days after the first device info nothing is resent; 15 days after, it is. So the
		// resend point lies between them.
		now += 13 * DAY;
		initGIStat();
		assertNull(servers.await(500, "m=di&"));
		now += 2 * DAY;
		initGIStat();
		// The device info carries level 1 and a single value, the locale.
		new SignedQuery(servers.await(5000, "m=di&").query).assertMetric(SECRET, "di", "1", "en_US");
	}

	@Test
	public void everyMetricSendsOneSignedRequestWithTheLevelAndItsValues() throws Exception {
		// The level is set to 4 first, so every later metric carries l=4. The installation call's
		// null argument arrives as an empty p0.
		GIStat.levelUp(4);
		GIStat.onInstallationCompleated(null);
		GIStat.tutorial(2, 5, false, true);
		GIStat.realPayment(199, "USD", "gold_pack", 500, "gold");
		GIStat.socialNetworkConnect(GIStat.SN_FACEBOOK);
		GIStat.socialNetworkPost(GIStat.SN_VK, GIStat.SN_REASON_LEVELUP);
		SignedQuery levelUp = new SignedQuery(servers.await(5000, "m=lu&").query).assertMetric(SECRET, "lu", "4", "4");
		assertEquals("7", levelUp.params.get("ak"));
		assertEquals(AndroidSystem.ANDROID_ID, levelUp.params.get("su"));
		// t is the delegate's time, su the Android id, and ak the app key 7 given to init.
		assertEquals(Long.toString(now), levelUp.params.get("t"));
		new SignedQuery(servers.await(5000, "m=is&").query).assertMetric(SECRET, "is", "4", "");
		new SignedQuery(servers.await(5000, "m=tu&").query).assertMetric(SECRET, "tu", "4", "2", "5", "false", "true");
		new SignedQuery(servers.await(5000, "m=rp&").query).assertMetric(SECRET, "rp", "4", "199", "USD", "gold_pack", "500", "gold");
		new SignedQuery(servers.await(5000, "m=sc&").query).assertMetric(SECRET, "sc", "4", "fb");
		new SignedQuery(servers.await(5000, "m=sp&").query).assertMetric(SECRET, "sp", "4", "vk", "levelup");
		// Building a request directly follows the same signing rule, here with level 9.
		new SignedQuery(GIStatRequestBuilder.buildSignedRequest("lu", now, 9, "9")).assertMetric(SECRET, "lu", "9", "9");
	}

	@Test
	public void refusedRequestIsKeptAndLeavesTheStorageOnlyOn200() throws Exception {
		// The stats URL answers 500, so the level-up stays stored as unsent.
		servers.answer("127.0.0.1/stats.html", 500, "");
		GIStat.levelUp(2);
		assertNotNull(servers.await(5000, "m=lu&"));
		awaitUnsent(1);

		// A resume retries: exactly three more attempts arrive, then nothing within 500 ms, and
		// the request is still held.
		GIStat.resume();
		for (int attempt = 0; attempt < 3; attempt++)
			assertNotNull("attempt " + attempt, servers.await(5000, "m=lu&"));
		assertNull(servers.await(500, "m=lu&"));
		assertEquals(1, GIStat.getUnsendedRequestCount());

		// After reset the endpoint answers normally again. The next resume resends the request,
		// and the success removes it.
		GIStat.suspend();
		servers.reset();
		GIStat.resume();
		assertNotNull(servers.await(5000, "m=lu&"));
		awaitUnsent(0);
	}

	void awaitUnsent(int count) throws InterruptedException {
		// Polls up to 100 times every 50 ms, about 5 s, because sending happens off the test
		// thread.
		for (int i = 0; i < 100 && GIStat.getUnsendedRequestCount() != count; i++)
			Thread.sleep(50);
		assertEquals(count, GIStat.getUnsendedRequestCount());
	}

	@Test
	public void storageIsCappedAndTakesEachRequestOnce() {
		// With capacity 2, a third add drops the oldest, "a". Adding "a" again is refused too, so
		// the storage takes each request only once, even after dropping it.
		GIStatRequestStorage storage = new GIStatRequestStorage(2);
		assertTrue(storage.add("a"));
		assertTrue(storage.add("b"));
		assertTrue(storage.add("c"));
		assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(storage));
		assertFalse(storage.add("a"));
		assertFalse(storage.add("c"));
	}

	@Test
	public void clockGoingBackCountsOnceEachResumeAndFromTheThirdEveryRequestIsMarked() throws Exception {
		// A name that was never saved still reads with count 0.
		assertEquals("a new anticheat file's count", 0, IOHelper.loadData(context, "never_saved").get("count"));
		GIStat.resume();
		GIStat.suspend();
		// Each round moves the clock back 100 s and resumes twice. The double resume counts once,
		// so only the third round's level-up carries ch=true.
		for (int time = 1; time <= 3; time++) {
			now -= 100;
			GIStat.resume();
			GIStat.resume();
			GIStat.levelUp(time);
			SignedQuery levelUp = new SignedQuery(servers.await(5000, "m=lu&").query).assertMetric(SECRET, "lu", "" + time, "" + time);
			assertEquals(time == 3 ? "true" : null, levelUp.params.get("ch"));
			GIStat.suspend();
		}
	}

	@Test
	public void anticheatFileWithoutItsCountOrThatCannotBeWrittenLeavesSuspendAndResumeWorking() throws Exception {
		// Writes a file holding only a time, with no count after it.
		ObjectOutputStream timeOnly = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(GIStat.ANTICHEAT_STORAGE)));
		timeOnly.writeLong(now - 50);
		timeOnly.close();
		GIStat.resume();
		now += 10;
		GIStat.suspend();
		// Suspend rewrites the time as now and adds a count of 0.
		assertEquals(now, IOHelper.loadData(context, GIStat.ANTICHEAT_STORAGE).get("time"));
		assertEquals(0, IOHelper.loadData(context, GIStat.ANTICHEAT_STORAGE).get("count"));

		File storage = context.getFileStreamPath(GIStat.ANTICHEAT_STORAGE);
		// A directory in the file's place makes writing fail. Resume and suspend still return, and
		// loading gives an empty map.
		assertTrue(storage.delete() && storage.mkdir());
		GIStat.resume();
		GIStat.suspend();
		assertTrue(IOHelper.loadData(context, GIStat.ANTICHEAT_STORAGE).isEmpty());
	}

	@Test
	public void customUdidIsKeptOnACurrentPlatform() throws Exception {
		context.getApplicationInfo().targetSdkVersion = 34;
		// The delete succeeds only if the file already exists, so a fresh id must be made. The
		// second call must return that same id.
		assertTrue(context.getFileStreamPath("store_for_udid").delete());
		String udid = UDIDHelper.getCustomUDID(context);
		assertEquals(udid, UDIDHelper.getCustomUDID(context));
	}

	@Test
	public void flowsOfPastDaysAreSentOncePerDayAndCurrencyThenDropped() throws Exception {
		GIStat.resume();
		// On one day, gold comes in 30 + 20 = 50 and goes out 5; gems come in 1 and go out 0.
		// Nothing is sent until the day is over.
		GIStat.inFlowGameCurrency("gold", 30);
		GIStat.inFlowGameCurrency("gold", 20);
		GIStat.outFlowGameCurrency("gold", 5);
		GIStat.inFlowGameCurrency("gems", 1);
		GIStat.suspend();
		assertNull("today's flows wait", servers.await(500, "m=gp&"));

		now += DAY;
		initGIStat();
		GIStat.resume();
		// The next day each currency is sent once as p0 = currency, p1 = in, p2 = out. t is the
		// start of the previous day, DAY_ONE * DAY.
		SignedQuery gold = new SignedQuery(servers.await(5000, "m=gp&", "p0=gold&").query).assertMetric(SECRET, "gp", "1", "gold", "50", "5");
		assertEquals(Long.toString(DAY_ONE * DAY), gold.params.get("t"));
		new SignedQuery(servers.await(5000, "m=gp&", "p0=gems&").query).assertMetric(SECRET, "gp", "1", "gems", "1", "0");
		GIStat.suspend();
		// Sent flows are dropped, so another resume sends none.
		GIStat.resume();
		assertNull(servers.await(500, "m=gp&"));
	}

	@Test
	public void suspendQueuesTheSessionLengthAndTheNextInitReadsTheQueueBack() throws Exception {
		// The session length is 600 s, the time between resume and suspend. It is queued rather
		// than sent, reloaded by the next init as one unsent request, and sent on resume with t
		// set to the resume time.
		long resumed = now;
		GIStat.resume();
		now += 600;
		GIStat.suspend();
		assertNull(servers.await(500, "m=gs&"));

		initGIStat();
		assertEquals(1, GIStat.getUnsendedRequestCount());
		GIStat.resume();
		SignedQuery session = new SignedQuery(servers.await(5000, "m=gs&").query).assertMetric(SECRET, "gs", "1", "600");
		assertEquals(Long.toString(resumed), session.params.get("t"));
		// Storage and sender both report through CustomLog.
		assertTrue(logTags.containsAll(Arrays.asList("GIStatRequestStorage", "GIStatRequestSender")));
	}
}
