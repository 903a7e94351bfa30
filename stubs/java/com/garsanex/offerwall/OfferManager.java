// Stand-in for the offer wall SDK (not to be had here): its manager, which only reports the events
// that the game sends it.
package com.garsanex.offerwall;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OfferManager {
	public static final String TAG = "OfferWall";

	public OfferManager(Context context) {
		Log.i(TAG, "OfferManager created");
	}

	public void sendEvent(String event, Map<String, String> params) {
		Log.i(TAG, "sendEvent(" + event + ", " + params + ")");
	}
}
