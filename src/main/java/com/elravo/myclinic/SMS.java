/*
 * Opens an SMS app prefilled with the body through an sms: URI; a null recipient gives a bare sms:
 * URI, and every exception is swallowed.
 */
package com.elravo.myclinic;

import android.content.Intent;
import android.net.Uri;

public class SMS
{
	public static void send(String to, String body)
	{
		try
		{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			String uri = "sms:";
			uri += to == null ? "" : to;
			sendIntent.setData(Uri.parse(uri));
			sendIntent.putExtra("sms_body", body);
			SDLActivity.mSingleton.startActivity(sendIntent); 
		} catch (Exception e)
		{}
	}
}
