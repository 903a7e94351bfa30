/*
 * Runs as a sticky Android service that schedules one-shot status bar notifications for the game
 * and for a push server. Local notifications enter through SendNotification, which either hands
 * them to the running instance's AddNotification or parks them in pendingNotification until
 * onStartCommand picks them up. AddNotification saves the text and absolute fire time in the
 * "StatusBar_Save" preferences, so a restarted service can schedule them again. onStartCommand
 * also queries the server, whose answer arrives through ByteArrayLoaded and is scheduled by
 * AddServerNotification. Each timer ends in SendNotificationNow, which checks the shared static
 * flags before posting and then clears the saved entry.
 */
package com.elravo.myclinic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class StatusBarNotifications extends Service
{
	/**
	 * Set by the constructor, so the static entry points can reach the instance the system
	 * created.
	 */
	protected static StatusBarNotifications singleton = null;
	protected static String caption = "My Clinic";
	protected static boolean isActive = true;
	protected static long notifToSend = 0;
	/**
	 * Three states: 0 means never set, 1 means disabled by SetNotificationEnabled(false) and 2
	 * means enabled; only 1 blocks posting, and onStartCommand loads the saved value only while it
	 * is still 0.
	 */
	protected static int isEnabled = 0;
	/**
	 * Game-side toggle flipped by OnNotifications; it blocks local notifications but not server
	 * ones.
	 */
	protected static boolean isNotifGameEnabled = true;
	/**
	 * Text of the newest scheduled local notification; a local timer whose text differs from it is
	 * dropped when it fires, so a new schedule supersedes older timers.
	 */
	protected static String notificationToGoString = "";
	protected static int notificationToGoTime = 0;
	/**
	 * Held while no instance exists; onStartCommand sends it only when the text is non-empty and
	 * the time is non-zero.
	 */
	public static String pendingNotification = "";
	public static int pendingNotificationTime = 0;
	
	protected static String serverNotificationText = "";
	protected static long serverNotificationTime = 0;
	protected static long serverNotificationCheckTime = 0;
	
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    public StatusBarNotifications() {
    	singleton = this;
        Log.d("MCdev", "StatusBarNotifications: Created");
    }
 
    public void Init()
    {
    }
    
    public static void OnNotifications() {
    	// Flips instead of setting, so two calls restore the old value; the native side is told
    	// only once mainInit is true, and its failures are ignored.
    	isNotifGameEnabled = !isNotifGameEnabled;
        try {
        	if (SDLMain.mainInit)
        		SDLMain.mcSetNotificationsEnabled(isNotifGameEnabled?1:0);
        } catch (Exception _e) {
        }
    }
    
    public static void SetNotificationEnabled(boolean enabled) {
    	// Mapping to 2 or 1 keeps 0 free as "never set", so onStartCommand can tell an explicit
    	// choice from no choice.
    	isEnabled = enabled?2:1;
    	Log.d("MCdev", "StatusBarNotifications: SetNotificationEnabled - " + isEnabled);
    }
    
    public static void setActive(boolean active) {
    	isActive = active;
    }
    
    public static boolean isRunning()
    {
    	return singleton != null;
    }
    
	protected void AddServerNotification(final String text, int time) {
    	// A negative delay means the fire time has passed, so the notification is dropped;
    	// Timer.schedule would also reject a negative delay.
    	if (time<0)
    		return;
    	Log.d("MCdev", "StatusBarNotifications: adding new push: " + text + " after: " + time);
    	// Each notification gets its own Timer thread, which the task cancels after firing so the
    	// thread ends.
    	final Timer timer = new Timer();  
      	final TimerTask timerTask = new TimerTask() {  
          public void run() {  
          	 StatusBarNotifications.this.SendNotificationNow(text, true);
          	 timer.cancel();
            }  
        };  
       timer.schedule(timerTask,time * 1000); 
    }
    
    protected void AddNotification(final String text, int time) {
    	Log.d("MCdev", "AddNotification1");
        // Seconds become milliseconds: a time of 3600 gives 3,600,000, and the saved fire time is
        // now plus that.
        long delta = time * 1000;
        try {
        	long theTime = delta + System.currentTimeMillis();
        SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedataEditor = sharedata.edit();
        sharedataEditor.putString("notif_text",text);
        sharedataEditor.putLong("notif_time", theTime); 
        // The flags are saved with the notification so they survive a restart of the service.
        sharedataEditor.putInt("notif_enabled", isEnabled); 
        sharedataEditor.putBoolean("notif_genabled", isNotifGameEnabled);
        sharedataEditor.commit();
        Log.d("MCdev", "Saved shared data!");
        } catch (Exception e) {
        	Log.d("MCdev", "Can't save shared data: " + e.toString() + " message: " +  e.getMessage());
        }
        notifToSend = 0;
    	final Timer timer = new Timer();  
      	final TimerTask timerTask = new TimerTask() {  
          public void run() {  
          	 StatusBarNotifications.this.SendNotificationNow(text, false);
          	 timer.cancel();
            }  
        };  
        // Recorded before the timer starts so the text check in SendNotificationNow compares
        // against this newest text.
        notificationToGoString = text;
        notificationToGoTime = time;
       timer.schedule(timerTask,time * 1000); 
    }
    
    public void checkForServerNotif()
    {
    	Log.d("MCdev", "! checking for server");
    	// If the preferences lookup throws, for example while SDLActivity.mSingleton is unset, the
    	// request goes out without a guid parameter.
    	String guidAdd = "";
    	try {
    		SharedPreferences sharedata = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
    		String result = sharedata.getString("MC_guid" , null);
    		guidAdd = "?guid=" + result;
    	}catch (Exception e) {    		
    	}
    	// the answer arrives through ByteArrayLoaded
    	new FileDownloader("https://push-server.example/notif.php" + guidAdd,"output_buffer","status_bar");
    }
    
    /**
     * Static callback for the download; the answer is discarded when no instance exists.
     */
    public static void ByteArrayLoaded(byte[] data, Object extra) {
    	if (singleton != null)
    		singleton.ByteArrayLoadedInst(data, extra);
    }
    
    public void ByteArrayLoadedInst(byte[] data, Object extra) {
    	Log.d("MCdev", "!! checking for server result: " + data.length);
    	serverNotificationCheckTime = System.currentTimeMillis() + 86400;
    	String answer = new String(data);
    	Log.d("MCdev", "Answer string: " + answer);
    	// expected answer: "<anything>;<fire time in seconds>;<text>", the text may hold ';'
    	String[] fields = answer.split(";", 3);
    	if (fields.length == 3) {
    		try {
    			// A non-numeric time throws, is caught below, and the whole answer is dropped
    			// before anything is saved.
    			long theTime = Long.parseLong(fields[1]);
    			String theText = fields[2];
    			SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
    	        SharedPreferences.Editor sharedataEditor = sharedata.edit();
    	        sharedataEditor.putString("server_notifText",theText);
    	        sharedataEditor.putLong("server_notifTime", theTime); 
    	        // The next check time is stored in seconds, one day ahead.
    	        sharedataEditor.putLong("server_checkTime", (System.currentTimeMillis()/1000) + 86400); 
    	        sharedataEditor.commit();
    	        // Empty text or a zero time means no notification; the delay is fire time minus
    	        // now in seconds, so a fire time of 5000 at now 4940 gives 60.
    	        if (!(theText.equalsIgnoreCase("")) && (theTime!=0))
    	        	AddServerNotification(theText,(int)(theTime - (System.currentTimeMillis()/1000)));
    		}catch (Exception e) {
    			Log.d("MCdev", "Server notification dropped: " + e);
    		}
    	}
    	
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d("MCdev", "onStartCommand");
    	try {
        SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);  
        String text = sharedata.getString("notif_text","");
        long time = sharedata.getLong("notif_time",0);
        // The saved game flag replaces whatever the in-memory toggle held.
        isNotifGameEnabled = sharedata.getBoolean("notif_genabled", true);
        if (isEnabled == 0) {
        	isEnabled = sharedata.getInt("notif_enabled",0);
        }
        // Only saved notifications still in the future are scheduled again; the rest is truncated
        // to whole seconds, so 90,500 ms left gives 90, and SendNotification saves them again.
        if (time > System.currentTimeMillis()) {
        	long delta = (time - System.currentTimeMillis()) / 1000;
        	Log.d("MCdev", "Exists shared data, delta: " + delta);
            SendNotification(text,(int)delta);
        } else {
        	Log.d("MCdev", "No shared data exists: " + text + " / " + time);
        }
        isNotifGameEnabled = sharedata.getBoolean("notif_genabled", true);
    	Log.d("MCdev", "StatusBarNotifications: Loaded game setting: " + isNotifGameEnabled);
        if (SDLMain.mainInit)
        	SDLMain.mcSetNotificationsEnabled(isNotifGameEnabled?1:0);
    	} catch (Exception e) {
        	Log.d("MCdev", "Exception while loading shared data: " + e.toString());
        }
		// Runs even when loading the saved data failed.
		if (pendingNotification != "") {
			if (pendingNotificationTime != 0) {
				Log.d("MCdev", "Pending notification exists, sending it");
				SendNotification(pendingNotification,pendingNotificationTime);
			}
		}
    	try {
    		SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
    		serverNotificationCheckTime = sharedata.getLong("server_checkTime", 0);
    		serverNotificationText = sharedata.getString("server_notifText", "");
    		serverNotificationTime = sharedata.getLong("server_notifTime", 0);
    		// the stored check time is ignored; the server is always queried
    		boolean disableCheck = true;
    		if (disableCheck || ((serverNotificationCheckTime < (System.currentTimeMillis()/1000)) ||  serverNotificationText=="")) {
    			checkForServerNotif();
    		} else {
    			if (!(serverNotificationText.equals("")) && (serverNotificationTime!=0))
    	        	AddServerNotification(serverNotificationText,(int)(serverNotificationTime - (System.currentTimeMillis()/1000)));
    		}
    	}catch(Exception _e) {
    		Log.d("MCdev", _e.toString());
    	}
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }
    
	protected void SendNotificationNow(String notif, boolean isServer)
	{		
		// Guards run in order: service inactive, explicitly disabled, stale local text, then game
		// toggle for local notifications only.
		if (!isActive) {
			Log.d("MCdev", "SendNotification cancelled: not active"); 
			return;
		}
		if (isEnabled == 1) {
			Log.d("MCdev", "SendNotification cancelled: not enabled"); 
			return;
		}
		// When nothing has been recorded yet the empty string lets any local text through.
		if (!notif.equals(notificationToGoString) && !isServer) {
			if (!notificationToGoString.equals("")) {
				Log.d("MCdev", "SendNotification cancelled: wrong text"); 
				return;
			}
		}
		if (!isNotifGameEnabled && !isServer) {
			Log.d("MCdev", "SendNotification cancelled: game disabled"); 
			return;
		}
		try {
	    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	    	CharSequence mytitle = caption;  
	        int icon = R.drawable.icon;
	        CharSequence tickerText = mytitle;

	        long when = System.currentTimeMillis();
	        
	        Notification notification = new Notification(icon, tickerText, when);

	        CharSequence contentTitle = mytitle;
	        CharSequence contentText = notif;

	        // Tapping the notification opens SDLActivity; FLAG_UPDATE_CURRENT refreshes an
	        // existing pending intent with this one.
	        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	        notificationIntent.setClass(getApplicationContext(), SDLActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			notification.defaults |= Notification.DEFAULT_ALL;
			// A fixed ID makes each new notification replace the previous one in the status bar.
			final int HELLO_ID = 0;

	        notificationManager.notify(HELLO_ID, notification);
	        
	        try {
	        // Only the saved entry of the kind that fired is cleared, so onStartCommand will not
	        // schedule it again.
	        if (!isServer) {
	        SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
	        SharedPreferences.Editor sharedataEditor = sharedata.edit();
	        sharedataEditor.putString("notif_text","");
	        sharedataEditor.putLong("notif_time", 0);  
	        sharedataEditor.commit();
	        Log.d("MCdev", "Saved shared data!");
	        } else {
	        	 SharedPreferences sharedata = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
			        SharedPreferences.Editor sharedataEditor = sharedata.edit();
			        sharedataEditor.putString("server_notifText","");
			        sharedataEditor.putLong("server_notifTime", 0);   
			        sharedataEditor.commit();
	        }
	        } catch (Exception e) {
	    	Log.d("MCdev", "Can't save shared data: " + e.toString() + " message: " +  e.getMessage());
	        }
	        
		} catch (Exception e) {
			Log.d("MCdev", "SendNotification failed: " + e.toString() + " message: " +  e.getMessage());
		}
	}	
	
	public static void SendNotification(final String theText, final int timeDelta) {
		// With an instance the pending slot is cleared and the notification scheduled; otherwise
		// only the latest text and time are kept, overwriting any earlier pending one.
		if (singleton != null) {
			pendingNotification = "";
			pendingNotificationTime = 0;
	    	Log.d("MCdev", "SendNotification in progress, text: " + theText + " time: " + timeDelta); 
	    	singleton.AddNotification(theText, timeDelta);
		} else {
			pendingNotification = theText;
			pendingNotificationTime = timeDelta;
			Log.d("MCdev", "SendNotification - no singleton"); 
		}
		
	}
}
