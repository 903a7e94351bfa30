/*
 * Checks under Robolectric how GarvalixHelperAdv reports a download to the ad report host through
 * the GameServers proxy, and how GarvalixHelper.getUserHash tells devices apart. reportDownload is
 * called again and again while the server's answer is changed; the marker file that reported()
 * looks for shows whether the report counted as done, after which no report is sent.
 */
package com.garvalix.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GarvalixHelperAdvTest {

	static final String REPORT = "action.adreport.example/";

	GameServers servers;
	Activity activity;

	@Before
	public void app() throws Exception {
		servers = GameServers.start();
		servers.reset();
		// The user hash reads the SIM serial and device id, so the app is given the phone-state
		// permission here.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AndroidSystem.setAndroidId();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@Test
	public void downloadIsReportedUntilTheServerAnswers200WithALine() throws Exception {
		// A 200 with an empty body and a 500 both leave the download unreported; only 200 with
		// "OK\n" makes the marker file, and then even a new transaction id sends nothing.
		servers.answer(REPORT, 200, "");
		GarvalixHelperAdv.reportDownload(activity, "tx-1");
		GameServers.Request report = servers.await(1000, REPORT);
		assertEquals("4", report.param("e"));
		assertEquals("tx-1", report.param("t"));
		assertEquals(GarvalixHelper.getUserHash(activity), report.param("c"));
		assertFalse(reported());

		servers.answer(REPORT, 500, "error");
		GarvalixHelperAdv.reportDownload(activity, "tx-1");
		assertNotNull(servers.await(1000, REPORT));
		assertFalse(reported());

		servers.answer(REPORT, 200, "OK\n");
		GarvalixHelperAdv.reportDownload(activity, "tx-1");
		assertNotNull(servers.await(1000, REPORT));
		assertTrue(reported());

		GarvalixHelperAdv.reportDownload(activity, "tx-2");
		assertNull(servers.await(300, REPORT));
	}

	@Test
	public void reportGoesOverHttpsWithItsTransactionIdWhole() throws Exception {
		// The id holds a space, & and =; t decodes to the whole id and e stays 4, so the id goes
		// encoded into its own parameter. secure shows it came over https.
		GarvalixHelperAdv.reportDownload(activity, "tx 1&e=9");
		GameServers.Request report = servers.await(1000, REPORT);
		assertTrue(report.secure);
		assertEquals("tx 1&e=9", report.param("t"));
		assertEquals("4", report.param("e"));
	}

	@Test
	public void userHashTellsDevicesWithTheSameSimApart() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// a serial whose hash code is negative
		shadowOf(telephony).setSimSerialNumber("89014103211118510720");
		// Same SIM serial, device ids differing only in the last digit; the hashes must still
		// differ.
		shadowOf(telephony).setDeviceId("350000000000001");
		String first = GarvalixHelper.getUserHash(activity);
		shadowOf(telephony).setDeviceId("350000000000002");
		assertNotEquals(first, GarvalixHelper.getUserHash(activity));
	}

	/**
	 * The marker file in the app's files directory.
	 */
	boolean reported() {
		return Arrays.asList(activity.fileList()).contains("garvalixDownloadReported");
	}
}
