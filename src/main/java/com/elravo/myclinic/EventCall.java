/*
 * Reports three events (install, load, played) to one of two HTTP logging endpoints, keyed by a
 * referrer string. State lives in static arrays: occured marks events that happened, and sent
 * holds per-event flags, with bit 0 for endpoint 0 and bit 1 for endpoint 1, both persisted to
 * SharedPreferences. PushEvent sends at most one request at a time and records it in waitingEvent
 * and waitingNet. FinishOk sets the matching bit and pushes the next event, while FinishFailed
 * only clears the pending pair. Init must run after SDLActivity.mSingleton exists, since saving,
 * loading and the device ID read go through it.
 */
package com.elravo.myclinic;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

public class EventCall {
	
	
	protected static String INSTALL = "3"; 
	protected static String LOAD = "4";
	protected static String PLAYED = "5";
	protected static Integer PID = 66;	
	protected static String DEV_ID = "";
	protected static String REF_ID = "";
	/**
	 * -1 in both means no request is outstanding; PushEvent refuses to start another otherwise.
	 */
	protected static int waitingEvent = -1;
	protected static int waitingNet = -1;
	protected static String[] LOGS_URL = new String[] {
		"http://logs.stats-server.example/stats.html",
		"http://1.trace.multiclick.ru/",
	};
	protected static int source_type = -1;
	/**
	 * Indexed by event: 0 INSTALL, 1 LOAD, 2 PLAYED.
	 */
	protected static int[] sent = new int[3];
	protected static int[] occured = new int[3];

	/**
	 * Row 0 holds the codes sent to endpoint 0, row 1 the action names for endpoint 1; the empty
	 * LOAD name matches LOAD never going to endpoint 1.
	 */
	protected static String[][] events = new String[][] { 
			new String[]{INSTALL, LOAD, PLAYED},
			new String[]{"INSTALL", "", "EFFECTIVE_INSTALL"},
			};	
	
	// Get referrer, parse, store
	public static void SetRef(String ref) {	
		Log.d("MC","Got refferer:"+ref);
		if (ref!=null) {
			// Keeps only the text before the first '&'; e.g. "mca_1&x=2" gives "mca_1", which sets
			// source_type to 1 and enables endpoint 1.
			REF_ID = ref.split("\\&")[0];
			if (REF_ID.equalsIgnoreCase("mca_1")) 
				source_type = 1;
			else
				source_type=0;
			// Clearing sent[0] makes INSTALL be reported again to both endpoints whenever a
			// non-empty referrer arrives.
			if (!REF_ID.equals(""))
				sent[0]=0;
			SaveParams();
		}
		else {			// No referrer - treat it as empty REF_ID 
			// A null referrer is not saved, and the empty REF_ID stops PushEvent from sending
			// anything.
			REF_ID = "";
			source_type = 0;
		}
		
		PushEvent();
	}
	public static String GetRef() {
		return REF_ID;
	}
	// Method to notify we got something
	public static void ToggleEvent(int evtNum) {
		Log.d("MC","EventCall: Event toggled - "+Integer.toString(evtNum));
		// evtNum must be 0, 1 or 2, or the array write throws.
		occured[evtNum]=1;
		if (evtNum==1) {
			sent[evtNum] = 0;						// LOAD is reported again on every occurrence
		}
		// Until a referrer is received or loaded, source_type is -1 and the event is only marked
		// in memory.
		if (source_type!=-1) {
			SaveParams();
			PushEvent();
		}

		// report PLAYED to the offer manager
		if (evtNum == 2)
		{
			if(SDLActivity.mSingleton != null && SDLActivity.mSingleton.offerManager != null)
			{
				SDLActivity.mSingleton.offerManager.sendEvent("10",null);
			}
		}
			
	}
	
	// Collect saves;
	public static void Init() {
		LoadParams();
		DEV_ID = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(),Settings.Secure.ANDROID_ID);		
		Log.d("MC","Event call Init, DEVID: "+DEV_ID);
		PushEvent();
	}
	
	// Regular callbacks
	public static void FinishFailed() {
		waitingEvent = -1;
		waitingNet = -1;
		Log.d("MC","EventCall: Sent failed");
	}
	public static void FinishOk() {
		sent[waitingEvent]|=(1<<waitingNet);
		SaveParams();
		waitingEvent = -1;
		waitingNet = -1;
		Log.d("MC","EventCall: Sent ok");
		PushEvent();
	}
	
	// Internals
	private static void SaveParams() {
		try {
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("EventCall_Save", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
			editor.putString("REF_ID", REF_ID);
			editor.putInt("s0", sent[0]);
			editor.putInt("s1", sent[1]);			
			editor.putInt("s2", sent[2]);
			editor.putInt("o0", occured[0]);
			editor.putInt("o1", occured[1]);			
			editor.putInt("o2", occured[2]);
			editor.putInt("source_type", source_type);
			editor.commit();
		} catch(Exception e) {
		}
	}
	private static void LoadParams() {
		try {
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("EventCall_Save", Context.MODE_PRIVATE);
			REF_ID = prefs.getString("REF_ID", REF_ID);
			sent[0] = prefs.getInt("s0", sent[0]);
			sent[1] = prefs.getInt("s1", sent[1]);
			sent[2] = prefs.getInt("s2", sent[2]);
			occured[0] = prefs.getInt("o0", occured[0]);
			occured[1] = prefs.getInt("o1", occured[1]);
			occured[2] = prefs.getInt("o2", occured[2]);
			// Defaults to -1, not the current value, so a fresh install waits for a referrer
			// before anything is sent.
			source_type = prefs.getInt("source_type", -1);
		} catch(Exception e) {
		}
	}
	
	private static String GetIP() {
		try{
		    // Returns the first non-loopback address of any interface, IPv4 or IPv6, in
		    // enumeration order, or null.
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            if (!inetAddress.isLoopbackAddress()){
		                return inetAddress.getHostAddress();
		            }
		        }
		    }
		} catch (SocketException ex){
		}
		return null;
	}
	
	private synchronized static void PushEvent() {
		Log.d("MC","EventCall: PushEvent");
		if (waitingEvent!=-1||waitingNet!=-1) {
			Log.d("MC","EventCall: request in progress");
			return;
		}
		try {
			if (!REF_ID.equalsIgnoreCase("")) {
				int evt = -1;
				int net = -1;
				// The first event not yet sent to endpoint 0 is chosen at once, while one needing
				// only endpoint 1 can be replaced by a later event. Example: occured {1,0,1}, sent
				// {1,0,0}, source_type 1 picks event 0 for endpoint 1, then event 2 for endpoint
				// 0.
				for (int i=0;i<occured.length;i++) {
					if (occured[i]!=0){
						if ((sent[i]&1)==0) {
							evt = i;
							net = 0;
							break;
						}						
						else if (((sent[i]&2)==0) && (source_type>0)) {
							
							// LOAD is never sent to the second network
							if(i==1)
								continue;

							evt = i;
							net = source_type;
						}
					}
				}
				
				if ((evt!=-1)&&(net!=-1)) {
					String url = LOGS_URL[net];
					
					// Endpoint 0 gets the event code, PID and device ID, plus the referrer for
					// install; endpoint 1 gets the URL-encoded action and local IP.
					switch (net) {
					case 0:
						url+="?e="+events[net][evt];
						url+="&p="+PID.toString();
						url+="&u="+DEV_ID;
						if (evt==0) 
							url+="&r="+REF_ID; 
						break;
					case 1:
						url+="?partner_id=YOUR_PARTNER_ID";
						url+="&dest="+URLEncoder.encode("myclinic_Android","UTF-8");
						url+="&action="+URLEncoder.encode(events[net][evt],"UTF-8");
						url+="&ip="+URLEncoder.encode(GetIP(),"UTF-8");
					break;
					}
					
					// Recorded before the request so FinishOk knows which event and bit to mark as
					// sent.
					waitingEvent = evt; 
					waitingNet = net;
					StaticAsyncHttpCall.Request(url);
					Log.d("MC","EventCall: "+" "+evt+" of socnet: "+net);
				}
			}
		} catch (Exception ex) {
			Log.d("MC","EventCall: exception - "+ex.toString());
		}
	}
	
}
