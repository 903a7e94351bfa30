/*
 * Handles result bundles from the GetJar SDK for the activity. For each purchase-succeeded value
 * in the bundle, it builds a query string of device ID, transaction, amount and the activity's
 * player figures, sends it with SendGetJarStat, then calls mcNativeBiling with the numeric product
 * ID. A second pass stops at the first close response and removes two rewards keys from a private
 * preferences file.
 */
package com.elravo.myclinic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

import java.util.Set;

public class RewardsReceiver extends ResultReceiver {
	private SDLActivity _parentActivity = null;
	public RewardsReceiver(SDLActivity parentActivity) {
		// With a null handler, ResultReceiver runs onReceiveResult directly on the sending thread
		// instead of posting it.
		super(null);
		_parentActivity = parentActivity;
	}
	public void setUIInterface(SDLActivity parentActivity) {
		_parentActivity = parentActivity;
	}
	@Override
	protected void onReceiveResult(int result_code, Bundle result_data) {
		Log.e("GetJAR", "result code - " +result_code + ", Data - " + result_data);  
        Set<String> keys = result_data.keySet();
        for(String key : keys)
        {
            Object value = result_data.get(key);
            
            /**
             * Purchase Succeeded response is returned after the user has made a purchase
             */
            if(value instanceof PurchaseSucceededResponse)
            {
                PurchaseSucceededResponse oResponse = (PurchaseSucceededResponse)value;
                String product = oResponse.getProductName();
                String productid = oResponse.getProductId();
                oResponse.getAmount();
                int ppSource = 1;
                // Product IDs from 1000 upward get payment_source 2 and lower ones get 1; e.g.
                // "1005" gives 2 and "12" gives 1. A non-numeric ID throws NumberFormatException.
                if( Integer.parseInt(productid) >= 1000 )
                	ppSource = 2;
                String android_id = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), 
                        Settings.Secure.ANDROID_ID); 
                
                // amount and comment both take the first space-separated word of the product name,
                // e.g. "100 coins" gives "100".
                String request = "SID=" + android_id + 
                "&transaction_id="+oResponse.getTransactionId() +
                "&amount="+product.split(" ")[0] +
                "&comment="+ 
                (ppSource == 1 ? product.split(" ")[0] : product.split(" ")[0]) +
                "&payment_source="+ppSource+
                "&experience="+_parentActivity.GetJarExp+
                "&ballance="+_parentActivity.GetJarDollars+
                "&ballance2="+_parentActivity.GetJarCB+
                "&level="+_parentActivity.GetJarLevel+
                "&timestamp="+(System.currentTimeMillis()/1000)+
                "&sanity=1&action=money&getjar=1";

                _parentActivity.SendGetJarStat(request, oResponse.getTransactionId());
                _parentActivity.mcNativeBiling( 2, Integer.parseInt(productid) );
            }
        }
        
        for(String key : keys)
        {
            Object value = result_data.get(key);
            
            /**
             * On close, clear the pending rewards flags from the preferences
             */
            if(value instanceof CloseResponse) {
            	SharedPreferences settings = _parentActivity.getSharedPreferences("peaceful_penguin_advanced_prefs", android.content.Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = settings.edit();
            	editor.remove("ppa_show_rewards");
            	editor.commit();
            	editor.remove("ppa_show_rewards_prod_id");
            	editor.commit();
            	editor.commit();
                break;
            }
        }
	}
}
