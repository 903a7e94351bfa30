package com.elravo.yoxistat;

import android.content.Context;

import com.elravo.SignedQuery;
import com.elravo.yoxistat.helpers.IOHelper;
import com.elravo.yoxistat.helpers.UDIDHelper;
import com.elravo.yoxistat.log.CustomLog;
import com.elravo.yoxistat.log.CustomLogListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YoxiStatTest {

	static final String SECRET = "yoxistat-secret";
	static final long DAY = 86400;
	static final long DAY_ONE = 19700;

	GameServers servers;
	Context context;
	/**
	 * One hour into day DAY_ONE: 19700 * 86400 + 3600 seconds. Adding 600 stays in that day, and
	 * only adding DAY crosses into the next, which is why the flows test expects the past day's
	 * stamp to be DAY_ONE * DAY, the day's start.
	 */
	long now = DAY_ONE * DAY + 3600;
	/**
	 * Filled by the listener set in init; the session test checks that both the storage and the
	 * sender logged through CustomLog.
	 */
	final List<String> logTags = new ArrayList<String>();

	@Before
	public void init() throws Exception {
		AndroidSystem.setAndroidId();
		servers = GameServers.start();
		// start() returns the same running server for every test, so answers and requests left by
		// an earlier test must be cleared here.
		servers.reset();
		context = RuntimeEnvironment.getApplication();
		CustomLog.setLogListener(new CustomLogListener() {
			public void log(int level, String tag, String msg) {
				logTags.add(tag);
			}
		});
		// The delegate returns the field at each call, so a change to now is seen by YoxiStat at
		// once.
		YoxiStat.setTimeDelegate(new YoxiStat.TimeDelegate() {
			public long getCurrentUnixTime() {
				return now;
			}
		});
		initYoxiStat();
		// Taking the request here removes it, so a later await for "m=di&" can only match a new
		// one.
		assertNotNull("device info on the first run", servers.await(5000, "m=di&"));
	}

	void initYoxiStat() {
		YoxiStat.init(context, 7, SECRET, servers.url("/add_metric.php"));
	}

	@After
	public void suspend() {
		YoxiStat.suspend();
		YoxiStat.setTimeDelegate(null);
		CustomLog.setLogListener(null);
	}

	@Test
	public void deviceInfoIsSentAgainOnlyAfterFourteenDays() throws Exception {
		YoxiStat.suspend();
		// Thirteen days after the first run no device info is sent; two more days, fifteen in all,
		// and it is.
		now += 13 * DAY;
		initYoxiStat();
		assertNull(servers.await(500, "m=di&"));
		now += 2 * DAY;
		initYoxiStat();
		new SignedQuery(servers.await(5000, "m=di&").toString()).assertMetric(SECRET, "di", "1", "en_US");
	}

	@Test
	public void everyMetricSendsOneSignedRequestWithTheLevelAndItsValues() throws Exception {
		YoxiStat.levelUp(4);
		YoxiStat.onInstallationCompleated(null);
		YoxiStat.tutorial(2, 5, false, true);
		YoxiStat.realPayment(199, "USD", "gold_pack", 500, "gold");
		YoxiStat.socialNetworkConnect(YoxiStat.SN_FACEBOOK);
		YoxiStat.socialNetworkPost(YoxiStat.SN_VK, YoxiStat.SN_REASON_LEVELUP);
		// levelUp(4) runs first, so every later metric carries level 4, and
		// onInstallationCompleated(null) shows up with one empty value.
		SignedQuery levelUp = new SignedQuery(servers.await(5000, "m=lu&").toString()).assertMetric(SECRET, "lu", "4", "4");
		// The app key 7 that initYoxiStat passes.
		assertEquals("7", levelUp.params.get("ak"));
		assertEquals(AndroidSystem.ANDROID_ID, levelUp.params.get("su"));
		assertEquals(Long.toString(now), levelUp.params.get("t"));
		new SignedQuery(servers.await(5000, "m=is&").toString()).assertMetric(SECRET, "is", "4", "");
		new SignedQuery(servers.await(5000, "m=tu&").toString()).assertMetric(SECRET, "tu", "4", "2", "5", "false", "true");
		new SignedQuery(servers.await(5000, "m=rp&").toString()).assertMetric(SECRET, "rp", "4", "199", "USD", "gold_pack", "500", "gold");
		new SignedQuery(servers.await(5000, "m=sc&").toString()).assertMetric(SECRET, "sc", "4", "fb");
		new SignedQuery(servers.await(5000, "m=sp&").toString()).assertMetric(SECRET, "sp", "4", "vk", "levelup");
	}

	@Test
	public void refusedRequestIsKeptAndLeavesTheStorageOnlyOn200() throws Exception {
		// Every lu request is answered 500 from here on, so the request stays in storage.
		servers.answer("127.0.0.1/add_metric.php", 500, "");
		YoxiStat.levelUp(2);
		assertNotNull(servers.await(5000, "m=lu&"));
		awaitUnsent(1);

		// Resume sends the stored request once more; still refused, it stays and the count remains
		// 1.
		YoxiStat.resume();
		assertNotNull("the batch", servers.await(5000, "m=lu&"));
		assertNull(servers.await(500, "m=lu&"));
		assertEquals(1, YoxiStat.getUnsendedRequestCount());

		YoxiStat.suspend();
		// Clearing the answers gives the default 200, after which the storage empties.
		servers.reset();
		YoxiStat.resume();
		assertNotNull(servers.await(5000, "m=lu&"));
		awaitUnsent(0);
	}

	@Test
	public void stopRightAfterStartLeavesTheBatchForTheNextStart() throws Exception {
		final CountDownLatch stopped = new CountDownLatch(1);
		// The iterator blocks until the latch opens, holding the send thread inside its pass while
		// stop() runs.
		GIStatRequestStorage storage = new GIStatRequestStorage(10) {
			public Iterator<String> iterator() {
				try {
					stopped.await();
				} catch (InterruptedException e) {
				}
				return super.iterator();
			}
		};
		storage.add("{\"m\":\"queued\"}");
		GIStatRequestSender sender = new GIStatRequestSender(servers.url("/add_metric.php"), storage);
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		assertTrue(sender.start());
		sender.sendThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				uncaught.add(e);
			}
		});
		sender.stop();
		stopped.countDown();
		sender.sendThread.join(5000);
		// No exception may escape the send thread, and the queued entry must still go out on the
		// next start.
		assertEquals(new ArrayList<Throwable>(), uncaught);

		assertTrue(sender.start());
		assertNotNull(servers.await(5000, "queued"));
	}

	void awaitUnsent(int count) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the count changes only after
		// the server has answered.
		for (int i = 0; i < 100 && YoxiStat.getUnsendedRequestCount() != count; i++)
			Thread.sleep(50);
		assertEquals(count, YoxiStat.getUnsendedRequestCount());
	}

	@Test
	public void googlewayRequestSendsItsJson() throws Exception {
		YoxiStat.GooglewayReqest("shop", "buy", "label", 5, 3);
		assertNotNull(servers.await(5000, "[data=[ {\"action\":\"buy\",\"value\":\"5\",\"level\":\"3\"} ]]"));
	}

	@Test
	public void storageIsCappedAndTakesEachRequestOnce() {
		// With room for two, adding c drops the oldest, a. Adding a again is still refused, so a
		// value once taken is refused even after it was dropped.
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
		// A file never saved loads with count 0.
		assertEquals("a new anticheat file's count", 0, IOHelper.loadData(context, "never_saved").get("count"));
		YoxiStat.resume();
		YoxiStat.suspend();
		// Each pass sets the clock back 100 seconds and resumes twice; the mark ch appears only on
		// the third pass, so one backward step counts once.
		for (int time = 1; time <= 3; time++) {
			now -= 100;
			YoxiStat.resume();
			YoxiStat.resume();
			YoxiStat.levelUp(time);
			SignedQuery levelUp = new SignedQuery(servers.await(5000, "m=lu&").toString()).assertMetric(SECRET, "lu", "" + time, "" + time);
			assertEquals(time == 3 ? "true" : null, levelUp.params.get("ch"));
			YoxiStat.suspend();
		}
	}

	@Test
	public void anticheatFileWithoutItsCountLeavesSuspendWorking() throws Exception {
		// Writes only the time, with no count, in object-stream form.
		ObjectOutputStream timeOnly = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(YoxiStat.ANTICHEAT_STORAGE)));
		timeOnly.writeLong(now - 50);
		timeOnly.close();
		YoxiStat.resume();
		now += 10;
		YoxiStat.suspend();
		assertEquals(now, IOHelper.loadData(context, YoxiStat.ANTICHEAT_STORAGE).get("time"));
		assertEquals(0, IOHelper.loadData(context, YoxiStat.ANTICHEAT_STORAGE).get("count"));
	}

	@Test
	public void customUdidIsKeptOnACurrentPlatform() throws Exception {
		// Deleting store_for_udid forces a new id, which a second call must return unchanged.
		context.getApplicationInfo().targetSdkVersion = 34;
		assertTrue(context.getFileStreamPath("store_for_udid").delete());
		String udid = UDIDHelper.getCustomUDID(context);
		assertEquals(udid, UDIDHelper.getCustomUDID(context));
	}

	@Test
	public void flowsOfPastDaysAreSentOncePerDayAndCurrencyThenDropped() throws Exception {
		YoxiStat.resume();
		YoxiStat.inFlowGameCurrency("gold", 30);
		YoxiStat.inFlowGameCurrency("gold", 20);
		YoxiStat.outFlowGameCurrency("gold", 5);
		YoxiStat.inFlowGameCurrency("gems", 1);
		YoxiStat.suspend();
		// Flows of the current day are not sent on suspend.
		assertNull("today's flows wait", servers.await(500, "m=gp&"));

		// A day on, resume sends one gp per currency for the past day: gold in 30 + 20 = 50 and
		// out 5, gems in 1 and out 0.
		now += DAY;
		initYoxiStat();
		YoxiStat.resume();
		SignedQuery gold = new SignedQuery(servers.await(5000, "m=gp&", "p0=gold&").toString()).assertMetric(SECRET, "gp", "1", "gold", "50", "5");
		assertEquals(Long.toString(DAY_ONE * DAY), gold.params.get("t"));
		new SignedQuery(servers.await(5000, "m=gp&", "p0=gems&").toString()).assertMetric(SECRET, "gp", "1", "gems", "1", "0");
		YoxiStat.suspend();
		YoxiStat.resume();
		// Once sent, the past day's flows are dropped and not sent again.
		assertNull(servers.await(500, "m=gp&"));
	}

	@Test
	public void suspendQueuesTheSessionLengthAndTheNextInitReadsTheQueueBack() throws Exception {
		long resumed = now;
		YoxiStat.resume();
		now += 600;
		YoxiStat.suspend();
		// The session length is not sent at suspend; the next init reads it back as one unsent
		// request, and resume sends 600 seconds stamped with the resume time.
		assertNull(servers.await(500, "m=gs&"));

		initYoxiStat();
		assertEquals(1, YoxiStat.getUnsendedRequestCount());
		YoxiStat.resume();
		SignedQuery session = new SignedQuery(servers.await(5000, "m=gs&").toString()).assertMetric(SECRET, "gs", "1", "600");
		assertEquals(Long.toString(resumed), session.params.get("t"));
		assertTrue(logTags.containsAll(Arrays.asList("GIStatRequestStorage", "GIStatRequestSender")));
	}
}
