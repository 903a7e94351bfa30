/*
 * Robolectric tests of CPDCount's start-up pings against local GameServers stubs. Each test
 * scripts the CONFIG answer and starts CPDCount. It then awaits the requests it expects by URL
 * fragment and parameter, and uses short awaits that return null to show nothing else came. The
 * "firstping" preference, read by firstStart, tells whether the first-start count has been
 * answered.
 */
package com.brivora;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CPDCountTest {

	/**
	 * The config body tried here is colon-separated: three flags, then three ids. The first and
	 * last ids reach the extra COUNT request's pubid and TAPJOY's app_id.
	 */
	static final String CONFIG = "www.adtracker.example/campaigns/cpd/YOUR_PUBLISHER_ID/confi.html";
	static final String COUNT = "www.adtracker.example/campaigns/pruebas/countcpd.php";
	static final String SMAATO = "soma.smaato.net/oapi/dl.jsp";
	static final String TAPJOY = "ws.tapjoyads.com/log_device_app";

	GameServers servers;
	Context context;

	@Before
	public void device() throws Exception {
		servers = GameServers.start();
		// Clears what earlier tests recorded and scripted, so each await sees only this test's
		// traffic.
		servers.reset();
		context = RuntimeEnvironment.getApplication();
		// the manifest asks for it, so the installed app has it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void firstStartPingsSmaatoTapjoyTheCountAndFlurryThenOnlySmaato() throws Exception {
		AndroidSystem.setAndroidId();
		// The id is set in mixed case; the requests below must carry it lower-cased, as
		// 35abc0123456789.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35ABC0123456789");
		servers.answer(CONFIG, 200, "S:S:S:flurryPub:smaatoPub:tapjoyApp\n");
		// Creating the activity is enough to start the whole first-start sequence.
		Robolectric.buildActivity(CPDCount.class).create();

		GameServers.Request smaato = servers.await(1000, SMAATO);
		assertEquals("com.elravo.myclinic", smaato.param("app"));
		assertEquals("35abc0123456789", smaato.param("ownid"));
		assertEquals("1.0", smaato.param("version"));
		assertEquals("true", smaato.param("firststart"));
		GameServers.Request tapjoy = servers.await(1000, TAPJOY);
		assertEquals("35abc0123456789", tapjoy.param("udid"));
		assertEquals("tapjoyApp", tapjoy.param("app_id"));
		assertEquals("Android", tapjoy.param("device_type"));
		// The count and the extra "red=flurry" request share the COUNT path, so each is told apart
		// by a query fragment. Only the count carries firststart=true.
		GameServers.Request count = servers.await(1000, COUNT, "pubid=YOUR_PUBLISHER_ID");
		assertEquals("true", count.param("firststart"));
		assertEquals("35abc0123456789", count.param("udid"));
		GameServers.Request flurry = servers.await(1000, COUNT, "red=flurry");
		assertEquals("flurryPub", flurry.param("pubid"));
		assertEquals("false", flurry.param("firststart"));
		// The secure flag marks requests that arrived over https.
		assertTrue("the device id goes over https", smaato.secure && tapjoy.secure && count.secure && flurry.secure);
		// The count was answered with the default status, so firstping is now stored as false.
		assertFalse(firstStart());

		// A second start pings SMAATO again, now with firststart=false. TAPJOY and COUNT send
		// nothing.
		new CPDCount(context);
		assertEquals("false", servers.await(1000, SMAATO).param("firststart"));
		assertNull(servers.await(300, TAPJOY));
		assertNull(servers.await(100, COUNT));
	}

	@Test
	public void flagsOtherThanSSendNothingAndTheCountRepeatsUntilItsServerAnswers200() throws Exception {
		AndroidSystem.setAndroidId();
		servers.answer(CONFIG, 200, "N:x:s:flurryPub:smaatoPub:tapjoyApp");
		// With the count refused by a 500, firstping stays true. So the next start repeats the
		// count with firststart=true.
		servers.answer(COUNT, 500, "");
		new CPDCount(context);
		assertEquals(AndroidSystem.ANDROID_ID, servers.await(1000, COUNT).param("udid"));
		assertTrue(firstStart());

		servers.answer(COUNT, 200, "");
		new CPDCount(context);
		assertEquals("true", servers.await(1000, COUNT).param("firststart"));
		assertFalse(firstStart());
		// The flags N, x and lowercase s all leave SMAATO, TAPJOY and the extra COUNT request
		// unsent.
		assertNull(servers.await(300, SMAATO));
		assertNull(servers.await(100, TAPJOY));
		assertNull(servers.await(100, COUNT));
	}

	@Test
	public void withNoConfigurationOnlyTheCountIsSentWithZerosForAnUnknownDevice() throws Exception {
		// A 404 config gives no flags, so only the count goes out. With no Android id or phone id
		// set, its udid is sixteen zeros.
		servers.answer(CONFIG, 404, "");
		new CPDCount(context);
		assertEquals("0000000000000000", servers.await(1000, COUNT).param("udid"));
		assertNull(servers.await(300, SMAATO));
		assertNull(servers.await(100, TAPJOY));
		assertNull(servers.await(100, COUNT));
	}

	boolean firstStart() {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
		// A preference that was never written reads as true, so a fresh install counts as a first
		// start.
		return settings.getBoolean("firstping", true);
	}
}
