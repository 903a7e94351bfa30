package com.garvalix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class GarvalixHelper {

    /**
     * Builds a UUID string from device identifiers, so the same device gives the same value on
     * each call.
     */
    protected static String getUserHash(Activity context) {

        String hash;
        TelephonyManager tManager = (TelephonyManager) context.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);


        UUID deviceUuid = null;

        if (is4plus()) {

            final String tmDevice, tmSerial, androidId;

            // Concatenating with "" turns a null identifier into the text "null", so hashCode()
            // below never meets null.
            tmDevice = "" + tManager.getDeviceId();
            tmSerial = "" + tManager.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The high 64 bits come from the Android ID hash; the low bits combine the device ID
            // hash, shifted up 32, with the SIM serial hash as an unsigned 32-bit value.
            deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        } else {
            final String androidId;
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            deviceUuid = new UUID(androidId.hashCode(), 0);
        }

        hash = deviceUuid.toString();

        return hash;
    }

    protected static boolean is4plus() {
        // Only an SDK string of exactly "3" counts as below 4; any other value takes the richer
        // path.
        return !"3".equals(Build.VERSION.SDK);
    }

}
