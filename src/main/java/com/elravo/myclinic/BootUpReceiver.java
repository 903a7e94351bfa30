/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it gets has no effect.
 */
package com.elravo.myclinic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
   public void onReceive(Context context, Intent intent) {
		// nothing is done on boot
    }
}
