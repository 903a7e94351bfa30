/*
 * Derives device identifiers. One path keeps a random UUID in a private file named store_for_udid.
 * Before generating a new one, it tries to reuse a file at the same relative path under any
 * installed app's data directory, and it pairs that value's SHA-1 with the SHA-1 of the Wi-Fi MAC.
 * A second path joins the secure Android ID, the telephony device ID and the ro.serialno property,
 * then hashes them to lowercase hex SHA-1. That path caches each part and the result in static
 * fields, so the work runs once per process. Failures fall back to "0" or empty strings instead of
 * throwing.
 */
package com.elravo.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.gistat2.log.CustomLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class UDIDHelper
{
    public final static String TAG = UDIDHelper.class.getSimpleName();

    /**
     * Returned by getMac when Wi-Fi info is missing or any call throws, so callers always get a
     * non-null string.
     */
    private final static String DEFAULT_MAC = "0";
    private final static String STORE_FOR_UDID = "store_for_udid";
    /**
     * Static caches filled lazily by getGeneratedUDID; once CURRENT_HASH is set, its inputs are
     * never read again for the life of the process.
     */
    private static String CURRENT_HASH = null;
    private static String SERIALNO = null;
    private static String UDID = null;
    private static String IMEI = null;

    public static String getMac( Context context )
    {
        String result;

        try
        {
            WifiManager wifiMan = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            // lets avoid a null pointer exception
            result = ( wifiInf.getMacAddress() != null ? wifiInf.getMacAddress() : DEFAULT_MAC );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            result = DEFAULT_MAC;
        }

        return result;
    }

    public static String getHashCustomUDID_Mac( Context context )
    {
        // Result is two SHA-1 values joined by an underscore, MAC first; calling it may create and
        // save the custom UDID as a side effect.
        return String.format( "%s_%s", CommonHelper.getSha1( getMac( context ) ), CommonHelper.getSha1( getCustomUDID( context ) ) );
    }

    public static String getSystemUDID( Context context )
    {
        // Reads ANDROID_ID through Settings.System, unlike getAndroidID, which uses
        // Settings.Secure.
        return Settings.System.getString( context.getContentResolver(), Settings.System.ANDROID_ID );
    }

    /**
     * Lookup order is the local file, then the same file under another app's data directory, then
     * a fresh random UUID; only the last two are written back, so the local file answers every
     * later call.
     */
    public static String getCustomUDID( Context context )
    {
        String udid = loadUDIDLocally( context, STORE_FOR_UDID );
        CustomLog.i( UDIDHelper.TAG, "local udid is " + udid );

        if ( udid == null )
        {
            udid = findUDIDInOtherApps( context, STORE_FOR_UDID );
            CustomLog.i( UDIDHelper.TAG, "udid from other apps is " + udid );

            if ( udid == null )
            {
                udid = UUID.randomUUID().toString();
                CustomLog.i( UDIDHelper.TAG, "new random udid is " + udid );
            }

            // Saving here means the next call returns from loadUDIDLocally without scanning
            // installed apps again.
            IOHelper.saveString( context, STORE_FOR_UDID, udid );
        }

        return udid;
    }

    /***
     * load UDID from this app's local file
     */
    private static String loadUDIDLocally( Context context, String fileName )
    {
        // getFileStreamPath resolves the name inside this app's private files directory.
        File currentAppFile = context.getFileStreamPath( fileName );
        return currentAppFile.exists() ? IOHelper.loadString( currentAppFile ) : null;
    }

    /**
     * Returns the contents of the first installed app's copy of the file that exists, otherwise
     * this app's own copy if present, otherwise null.
     */
    private static String findUDIDInOtherApps( Context context, String fileName )
    {
        File currentAppFile = context.getFileStreamPath( fileName );
        try
        {
            ApplicationInfo myInfo = null;
            PackageManager packageManager = context.getPackageManager();
            try
            {
                myInfo = packageManager.getApplicationInfo( context.getPackageName(), 0 );
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                e.printStackTrace();
            }

            // The canonical form is needed so the prefix test against dataDir compares fully
            // resolved paths.
            String localFullPath = currentAppFile.getCanonicalPath();

            // look for the same relative path inside every installed app's data dir
            if ( myInfo != null && localFullPath.startsWith( myInfo.dataDir ) )
            {
                // Example: with dataDir /data/data/a and file /data/data/a/files/store_for_udid,
                // the suffix is /files/store_for_udid, and it is appended to each app's dataDir.
                String independPathPart = localFullPath.substring( myInfo.dataDir.length() );

                List<ApplicationInfo> apps = packageManager.getInstalledApplications( 0 );
                for ( ApplicationInfo ai : apps )
                {
                    File otherAppFile = new File( ai.dataDir, independPathPart );
                    if ( otherAppFile.exists() )
                    {
                        currentAppFile = otherAppFile;
                        break;
                    }
                }
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            // Returning from finally makes this the result on both the normal path and the
            // IOException path.
            return ( currentAppFile.exists() ? IOHelper.loadString( currentAppFile ) : null );
        }
    }

    /**
     * Any of the three parts may be empty and is still concatenated, so a device with no device ID
     * hashes only the Android ID plus the serial.
     */
    public static String getGeneratedUDID( Context context )
    {
        if ( CURRENT_HASH == null )
        {
            if ( UDID == null )
            {
                UDID = getAndroidID( context );
            }

            if ( IMEI == null )
            {
                IMEI = getImei( context );
            }

            if ( SERIALNO == null )
            {
                SERIALNO = getSerialNo();
            }

            CURRENT_HASH = getSHA1String( UDID + IMEI + SERIALNO );
        }
        return CURRENT_HASH;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; e.g. byte 0x3A becomes "3a", so
     * a 20-byte SHA-1 gives 40 characters.
     */
    private static String getHEXString( byte[] data )
    {
        StringBuilder buf = new StringBuilder();
        for ( int i = 0; i < data.length; i++ )
        {
            int halfbyte = ( data[i] >>> 4 ) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice, first with the high nibble and then with the low
            // nibble assigned at the end of the first pass.
            do
            {
                if ( ( 0 <= halfbyte ) && ( halfbyte <= 9 ) )
                {
                    buf.append( (char) ( '0' + halfbyte ) );
                }
                else
                {
                    // Nibble values 10 to 15 map to 'a' to 'f'.
                    buf.append( (char) ( 'a' + ( halfbyte - 10 ) ) );
                }
                halfbyte = data[i] & 0x0F;
            }
            while ( two_halfs++ < 1 );
        }
        return buf.toString();
    }

    /**
     * Returns the empty string if the digest cannot be computed.
     */
    private static String getSHA1String( String text )
    {
        String s = "";
        try
        {
            MessageDigest md;
            md = MessageDigest.getInstance( "SHA-1" );
            byte[] sha1hash;
            // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count
            // here.
            md.update( text.getBytes( "iso-8859-1" ), 0, text.length() );
            sha1hash = md.digest();
            s = getHEXString( sha1hash );
        }
        catch ( Exception ex )
        {
        }
        return s;
    }

    /**
     * Runs getprop as a child process and concatenates its output lines without separators; if the
     * process fails to start, the empty string is returned.
     */
    private static String getSerialNo()
    {
        String str = "";
        try
        {
            Process process = Runtime.getRuntime().exec( "/system/bin/getprop ro.serialno" );
            DataInputStream osRes = new DataInputStream( process.getInputStream() );
            BufferedReader reader = new BufferedReader( new InputStreamReader( osRes ) );

            for (;;)
            {
                String line = reader.readLine();
                if ( line == null && reader.read() == -1 ) break;
                str += line;
            }
            reader.close();
            process.destroy();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * A null value or any exception yields "", so getGeneratedUDID never concatenates the text
     * "null" from this part.
     */
    private static String getAndroidID( Context context )
    {
        String m_szDevIDShort = "";
        try
        {
            String ANDROID_ID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

            if ( ANDROID_ID != null )
            {
                m_szDevIDShort = ANDROID_ID;
            }
            else
            {
                m_szDevIDShort = "";
            }
        }
        catch ( Exception e )
        {
            m_szDevIDShort = "";
        }

        return m_szDevIDShort;
    }

    /**
     * An exception, such as a missing telephony service, also yields "".
     */
    private static String getImei( Context context )
    {

        TelephonyManager mTelephonyMgr;
        String imei = "";
        try
        {
            mTelephonyMgr = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
            if ( mTelephonyMgr.getDeviceId() != null )
            {
                imei = mTelephonyMgr.getDeviceId();
            }
            else
            {
                imei = "";
            }
        }
        catch ( Exception e )
        {
            imei = "";
        }

        return imei;
    }
}
