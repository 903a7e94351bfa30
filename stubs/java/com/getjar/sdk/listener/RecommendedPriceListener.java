// Stand-in for the GetJar SDK (not to be had here): the listener that the SDK tells a product's
// recommended price.
package com.getjar.sdk.listener;

public interface RecommendedPriceListener {
	void recommendedPriceEvent(long recommendedPrice);
}
