// Stand-in for the offer wall SDK (not to be had here): one special offer as the SDK hands it over.
package com.garsanex.offerwall;

public class OfferObj {
	public String windowTitle;
	public String name;
	public String terms;
	public String cost;
	public int amount;
	public String buttonText;
	public String iconURL;
	public String appURL;
}
