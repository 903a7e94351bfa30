/*
 * Checks that SMS.send opens the system's message composer through the running activity and that
 * the boot receiver is registered but starts nothing.
 */
package com.elravo.myclinic;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AndroidSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsAndBootReceiverTest {

	@Test
	public void smsOpensTheComposerForTheNumberWithTheBody() {
		AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		// send starts an ACTION_VIEW intent on an sms: URI with the text in the sms_body extra,
		// through SDLActivity.mSingleton.
		SMS.send("5551234", "Visit my clinic!");
		Intent composer = shadowOf(SDLActivity.mSingleton).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, composer.getAction());
		assertEquals(Uri.parse("sms:5551234"), composer.getData());
		assertEquals("Visit my clinic!", composer.getStringExtra("sms_body"));

		// A null number leaves the bare "sms:" URI.
		SMS.send(null, "Hi");
		assertEquals(Uri.parse("sms:"), shadowOf(SDLActivity.mSingleton).getNextStartedActivity().getData());

		// checkActivities(true) makes Robolectric refuse intents that nothing resolves; send must
		// then start nothing and let no exception through.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SMS.send("5551234", "no app for sms");
		assertNull(shadowOf(SDLActivity.mSingleton).getNextStartedActivity());
	}

	@Test
	public void bootReceiverIsRegisteredForBootAndDoesNothing() {
		List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
		// The manifest must declare exactly one receiver for BOOT_COMPLETED.
		assertEquals(1, receivers.size());
		assertEquals(BootUpReceiver.class.getName(), receivers.get(0).activityInfo.name);

		// onReceive must start no activity or service and send no broadcast.
		new BootUpReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
