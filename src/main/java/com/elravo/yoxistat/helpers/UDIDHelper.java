/*
 * Produces device and installation identifiers in several ways. getCustomUDID returns an
 * installation ID kept in a private file; when this app has no copy, it looks for the same file in
 * other installed apps' data directories and otherwise creates a random UUID. getGeneratedUDID
 * hashes the Android ID, IMEI and hardware serial into a 40-character hex SHA-1 and caches it in
 * static fields for the life of the process. getMac and getSystemUDID return raw platform values.
 */
package com.elravo.yoxistat.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.helpers.CommonHelper;
import com.elravo.yoxistat.log.CustomLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class UDIDHelper {

	public final static String TAG = UDIDHelper.class.getSimpleName();
	
	private static final String DEFAULT_MAC = "0";
	private static final String STORE_FOR_UDID = "store_for_udid";
	
	/**
	 * Cached result of getGeneratedUDID; once it is set, later calls return it without rereading
	 * the three inputs below.
	 */
	private static String CURRENT_HASH = null;
	
	private static String SERIALNO = null;
	private static String UDID = null;
	private static String IMEI = null;
	
	public static String getMac(final Context context)
    {
        // Starts as "0", so a failure while reading Wi-Fi info returns that value instead of
        // throwing.
        String macAddress = DEFAULT_MAC;
        try
        {
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddress = wifiInf.getMacAddress();
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        return macAddress;
    }
	
	public static String getHashCustomUDID_Mac(final Context context)
	{
		// Joins the two hashes with an underscore, giving the form hashOfMac_hashOfCustomUDID.
		return String.format("%s_%s", CommonHelper.getSha1(getMac(context)), CommonHelper.getSha1(getCustomUDID(context)));
	}
	
	public static String getSystemUDID (final Context context)
	{
		// Reads the ANDROID_ID key through Settings.System and returns it unchanged, null
		// included.
		String id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return id;
	}
	
	public static String getCustomUDID (final Context context)
	{
		// Lookup order is this app's file, then another app's copy, then a new random UUID.
		String udid = loadUDIDLocally(context, STORE_FOR_UDID);
		CustomLog.i(TAG, "local udid is " + udid);
		if (udid == null )
		{
			udid = findUDIDInOtherApps(context, STORE_FOR_UDID);
			CustomLog.i(TAG, "udid from other apps is " + udid);
			if (udid == null)
			{
				udid = UUID.randomUUID().toString();
				CustomLog.i(TAG, "new random udid is " + udid);
			}
			// Saves only on a local miss, so the first value found or created is read back from
			// the local file by later calls.
			IOHelper.saveString(context, STORE_FOR_UDID, udid);
		}
		return udid;
	}

	private static String loadUDIDLocally(Context context, String fileName)
	{
		// getFileStreamPath resolves the name inside this app's private files directory.
		File currentAppFile = context.getFileStreamPath(fileName);
		return currentAppFile.exists()?IOHelper.loadString(currentAppFile):null;
	}
	
	private static String findUDIDInOtherApps(Context context, String fileName)
	{
		File currentAppFile = context.getFileStreamPath(fileName);
		try 
		{
			ApplicationInfo myInfo = null;
			final PackageManager packageManager = context.getPackageManager();
			try 
			{
				myInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			String localFullPath = currentAppFile.getCanonicalPath();
			
			if (myInfo != null && localFullPath.startsWith(myInfo.dataDir)) {
			    // Takes the file's path relative to this app's data directory:
			    // /data/data/com.a/files/store_for_udid minus /data/data/com.a gives
			    // /files/store_for_udid, which is then checked under each installed app's data
			    // directory.
			    final String independPathPart = localFullPath.substring(myInfo.dataDir.length());
			    final List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
			    // The first existing copy wins, in the order getInstalledApplications returns the
			    // apps.
			    for (ApplicationInfo ai : apps) 
			    {
			    	File otherAppFile = new File(ai.dataDir, independPathPart);
			        if(otherAppFile.exists()) 
			        {
			        	currentAppFile = otherAppFile;
			        	break;
			        }
			    }    
			}  
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
	        // When no other copy was found, currentAppFile still points at this app's own file,
	        // which the caller already found missing, so null is returned.
	        if (currentAppFile.exists()) 
	        {
	        	return IOHelper.loadString(currentAppFile);
	        }
		}
		return null;
	}

    public static String getGeneratedUDID (final Context context)
    {
	    // Each input is fetched once and kept in its static field. Failures give empty strings
	    // rather than null, so a missing value is not fetched again.
	    if(CURRENT_HASH == null)
	    {
	        if(UDID == null)
	        {
		        UDID = getAndroidID(context);
	        }
	        if(IMEI == null)
	        {
		        IMEI = getImei(context);
	        }
	        if(SERIALNO == null)
	        {
		        SERIALNO = getSerialNo();
	        }

	        // The parts are joined without separators; for example Android ID "ab", an empty IMEI
	        // and serial "12" hash the string "ab12".
	        CURRENT_HASH = getSHA1String(UDID+IMEI+SERIALNO);
	    }
        return CURRENT_HASH;
    }


	private static String getHEXString(final byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<data.length; i++) 
		{
		    // Each byte becomes two lowercase hex digits, high nibble first. For byte 0x3C, the
		    // first pass gives 3, so '0'+3 is '3'; the second gives 12, so 'a'+2 is 'c', and the
		    // result is "3c". The &0x0F keeps only the high nibble even for negative bytes.
		    int halfbyte = (data[i]>>>4)&0x0F;
		    int two_halfs=0;
		    do 
		    {
		        if ((0 <= halfbyte) && (halfbyte <= 9))
		        	buf.append((char) ('0' + halfbyte));
		        else
		        	buf.append((char) ('a' + (halfbyte - 10)));
			        halfbyte = data[i] & 0x0F;
		    } 
		    while(two_halfs++ < 1);
		}
		return buf.toString();
	}
	
	private static String getSHA1String(final String text)
	{
		String s = "";
	    try 
	    {
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        // ISO-8859-1 writes one byte per char, so text.length() equals the number of bytes
	        // passed to update. On any failure the empty string is returned.
	        md.update(text.getBytes("iso-8859-1"), 0, text.length());
	        byte[] sha1hash = md.digest();
	        s = getHEXString(sha1hash);
	    } 
	    catch (Exception e)
	    {
	    }
	    return s;
	}
	
	private static String getSerialNo()
	{
	    String str = "";
		try
		{
			// Runs getprop in a child process and joins its output lines without separators. An
			// IOException returns whatever was read so far, possibly empty.
			Process process = Runtime.getRuntime().exec("/system/bin/getprop ro.serialno");
	        DataInputStream osRes = new DataInputStream(process.getInputStream());
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(osRes));
	        while (true)
	        {
	            String line = reader.readLine();
	            // A null from readLine marks the end of the stream; the extra read confirms it
	            // before the loop exits.
	            if (line == null && reader.read() == -1)
	            {
		            break;
	            }
	            str += line;
	        }
	        reader.close();
	        process.destroy();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return str;
	}
	
	private static String getAndroidID(final Context context)
	{
		String string;
	    try 
	    {
	        string = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        // Null becomes empty, so the concatenation in getGeneratedUDID never contains the text
	        // "null".
	        if (string == null) string = "";
	    }
	    catch (Exception e) 
	    {
	        string = "";
	    }
	    return string;
	}
	
	private static String getImei(Context context)
	{
	    String s = "";	    
	    try
	    {
            TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, such as a missing telephony service or permission, leaves the empty
            // string.
            s = (mTelephonyMgr.getDeviceId() != null)?mTelephonyMgr.getDeviceId() : "";
	    }
	    catch (Exception e)
	    {
	    }	    
	    return s;
	}
}
