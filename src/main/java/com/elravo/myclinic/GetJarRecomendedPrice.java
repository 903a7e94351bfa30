/*
 * Listener that logs a recommended price and passes it, with the position ID given at
 * construction, to the parent activity's GetJarCallback; a failure there is only logged.
 */
package com.elravo.myclinic;

import android.util.Log;

import com.getjar.sdk.listener.RecommendedPriceListener;

public class GetJarRecomendedPrice implements RecommendedPriceListener {
	private SDLActivity _parentActivity = null;
	private int _positionID = 0;
	public GetJarRecomendedPrice(SDLActivity parentActivity, int positionID)
	{
		Log.e("GetJAR", "Start purchase");
		_parentActivity = parentActivity;
		_positionID = positionID;		
	}
	
	@Override
	public void recommendedPriceEvent(long recommendedPrice) 
	{
		Log.e("GetJAR", "Receive purchase");
		try 
		{ 
			Log.e("GetJAR", "receiveRecommendedPrice = " + recommendedPrice);				
			// The long price is narrowed to int, so values outside int range wrap.
			_parentActivity.GetJarCallback(_positionID, (int)recommendedPrice);			
		} 
		catch (Exception e) 
		{
			Log.e("GetJAR", "receiveRecommendedPrice() failed", e);
		} 
	}
}
