/*
 * Sends install and launch pings to ad-tracking servers over HTTP. SOMADLTracking first fetches a
 * colon-separated config line from the campaign server into the six instance fields. It then
 * builds a device ID from the IMEI or Android ID and reads the app's package name and version. The
 * fields decide which networks get pinged. The Smaato ping goes out on every run, while the
 * Tapjoy, campaign-count and Flurry pings are sent only until the campaign server answers 200
 * once; after that a SharedPreferences flag turns them off.
 */
package com.brivora;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

	public class CPDCount extends Activity {
		
		

	    /**
	     * On/off flags read from the first three config fields. A network is pinged only when its
	     * flag equals exactly "S", and the flags stay null when the config fetch fails, which
	     * disables those pings.
	     */
	    String flurry;
	    String smaato;
	    String tapjoy;
	    /**
	     * Per-network values from config fields four to six. tapjoydata is sent as the app_id of
	     * the Tapjoy ping and flurrydata as the pubid of the Flurry ping.
	     */
	    String flurrydata;
	    String smaatodata;
	    String tapjoydata;
	    
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        // the pings go over the network, so not on the UI thread
	        new Thread(new Runnable() {
	            public void run() {
	                // Passes the activity itself as the Context, so the package name, version and
	                // preferences are this app's.
	                SOMADLTracking(CPDCount.this);
	            }
	        }).start();
	    }
	    /**
	     * Runs the whole tracking sequence synchronously on the caller's thread, so each
	     * connection can block it for up to its 10-second connect timeout.
	     */
	    public CPDCount(Context ctx){
	    SOMADLTracking(ctx);
	    }
	    /**
	     * Android needs a public no-argument constructor to create the activity from the manifest.
	     */
	    public CPDCount(){
	    	
	    }
			
	    /**
	     * Fetches the config, then pings in a fixed order: Smaato, then on first start Tapjoy, the
	     * campaign counter and Flurry. The config has to be read first because its fields gate the
	     * later pings. A failure in any one request is caught and does not stop the ones after it.
	     */
	    public void SOMADLTracking(Context context) {
	    	HttpURLConnection connectioncon = null;
	        InputStream inBcon = null;
	        try {
	        	String pubid = "YOUR_PUBLISHER_ID";
	        	StringBuffer aurl = new StringBuffer("http://www.adtracker.example/campaigns/cpd/");
	        	aurl.append(pubid).append("/confi.html");
	        	String theping = aurl.toString();	
	            URL url = new URL(theping);
	            connectioncon = (HttpURLConnection) url.openConnection();
	            connectioncon.setRequestMethod("GET");
	            connectioncon.setConnectTimeout(10000);
	            connectioncon.connect();
	            inBcon = connectioncon.getInputStream();
	            BufferedReader r = new BufferedReader(new InputStreamReader(inBcon));
	            // Only the first line of the response is read. A missing line gives null, the
	            // split then throws, and no field is set.
	            String configuracion = r.readLine();
	    		// Six colon-separated fields are expected; for example "S:N:S:a:b:c" enables
	    		// Flurry and Tapjoy but not Smaato. A shorter line such as "S:S" sets flurry and
	    		// smaato, then tt[2] throws, and the remaining fields keep their earlier values.
	    		String[] tt = configuracion.split(":");
	    		flurry = tt[0];
	    		smaato = tt[1];
	    		tapjoy = tt[2];
	    		flurrydata = tt[3];
	    		smaatodata = tt[4];
	    		tapjoydata = tt[5];
	            if (connectioncon.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	inBcon.toString();
	            }
	        }catch (Exception e) {
	        } 
	        finally {
	        	// Runs whether or not parsing succeeded, closing the stream before disconnecting
	        	// so the config connection is released.
	        	if (inBcon != null) {
	                try {
	                	inBcon.close();
	                } catch (IOException e) {
	                }
	            }
	            if (connectioncon != null) {
	            	connectioncon.disconnect();
	            }
	        }
	        // With a null context only the config is fetched, because the ID, package info and
	        // preferences all need a context.
	        if(context != null){
		        String UDID = null;
			    try {
			        //Read the IMEI, falling back to the Android ID
			        TelephonyManager telephonyManager = (TelephonyManager) context
			                .getSystemService(Context.TELEPHONY_SERVICE);
			        // getDeviceId needs the phone-state permission. A SecurityException or any
			        // other failure lands in the catch below with UDID still null.
			        if (telephonyManager != null) {
			            String imei = telephonyManager.getDeviceId();
			            if (imei != null) {
			                UDID = imei.toLowerCase();
			            }
			        }
			        // An empty IMEI is treated like a missing one and replaced by the Android ID.
			        if (UDID == null || UDID.length() == 0) {
			            UDID = Settings.Secure.getString(
			                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
			        }
			    } catch (Exception ex1) {
			    }
			    // Makes sure UDID is non-null before it is appended to the ping URLs.
			    if (UDID==null){
			    	UDID = "0000000000000000";
			    }
			    
	        	//Obtenemos nombre de la app
	        	String p = context.getPackageName();
	        	PackageInfo pi = null;
				try {
					// Flag 0 requests basic package info only. pi supplies the package name used
					// for the preferences file and the version sent to Smaato.
					pi = context.getPackageManager().getPackageInfo(p, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        	String an = pi.packageName;
	        	String av = pi.versionName;
	        	
			    // The preferences file is named after the package, and firstping defaults to true,
			    // so a fresh install starts in first-start mode.
			    SharedPreferences settings = context.getSharedPreferences(an, Context.MODE_PRIVATE);
	            boolean firststart = settings.getBoolean("firstping", true);
	            // The Smaato ping is sent on every run, not only the first, and carries the
	            // current state as firststart=true or firststart=false.
	            if ("S".equals(smaato)){
	            	HttpURLConnection connection = null;
	                InputStream inB = null;
	                try {
	                	StringBuffer aurl = new StringBuffer("https://soma.smaato.net/oapi/dl.jsp");
	                	
	        			// Package name and version are URL-encoded; the device ID is appended as
	        			// is.
	        			aurl.append("?app=").append(URLEncoder.encode(an, "UTF-8"));

	        			aurl.append("&ownid=").append(UDID);

	        			aurl.append("&version=").append(URLEncoder.encode(av, "UTF-8"));

	        			aurl.append("&firststart=").append(firststart);

	        			String theping = aurl.toString();

	        			URL url = new URL(theping);
	        			connection = (HttpURLConnection) url.openConnection();
	                    connection.setRequestMethod("GET");
	                    connection.setConnectTimeout(10000);
	                    connection.connect();
	                    // The ping counts as sent once the input stream opens; its response code
	                    // affects nothing later.
	                    inB = connection.getInputStream();
	                    connection.getResponseCode();
	                } catch (Exception e) {
	                	} 
	                finally {
	                    if (inB != null) {
	                        try {
	                        	inB.close();
	                        } catch (IOException e) {
	                        }
	                    }
	                    if (connection != null) {
	                    	connection.disconnect();
	                    }
	                }
	            }
	            // Everything below runs only while firstping is still true in preferences.
	            if(firststart){
	            	if ("S".equals(tapjoy)){
		            	HttpURLConnection connectionr = null;
		                InputStream inBr = null;
		                try {
		                	StringBuffer aurl = new StringBuffer("https://ws.tapjoyads.com/log_device_app");
		        			
		                	aurl.append("?udid=").append(UDID);
	
		        			// app_id comes from the sixth config field. If the config line has
		        			// three to five fields, tapjoydata is null and the URL carries the
		        			// text "null".
		        			aurl.append("&app_id=").append(tapjoydata);
	
		        			aurl.append("&device_type=").append("Android");
	
		        			String theping = aurl.toString();
	
		        			URL url = new URL(theping);		        			
		        			connectionr = (HttpURLConnection) url.openConnection();
		        			connectionr.setRequestMethod("GET");
		        			connectionr.setConnectTimeout(10000);
		        			connectionr.connect();
		        			inBr = connectionr.getInputStream();
		                    connectionr.getResponseCode();
		                } catch (Exception e) {
		                	} 
		                finally {
		                    if (inBr != null) {
		                        try {
		                        	inBr.close();
		                        } catch (IOException e) {
		                        }
		                    }
		                    if (connectionr != null) {
		                    	connectionr.disconnect();
		                    }
		                }
	            	}
	                // The campaign counter is pinged on every first-start run whatever the config
	                // says, and its answer alone decides when first-start mode ends.
	                HttpURLConnection connectionrm = null;
	                InputStream inBrm = null;
	                try {
	                	StringBuffer aurl = new StringBuffer("https://www.adtracker.example/campaigns/pruebas/countcpd.php");
	                	
	            	    aurl.append("?firststart=").append(firststart);
	            	    
	            	    aurl.append("&pubid=").append("YOUR_PUBLISHER_ID");
	            	    
	        			aurl.append("&udid=").append(UDID);
	        			
	        			
	        			String theping = aurl.toString();
	
	        			URL url = new URL(theping);
	        			
	        			connectionrm = (HttpURLConnection) url.openConnection();
	                    connectionrm.setRequestMethod("GET");
	                    connectionrm.setConnectTimeout(10000);
	                    connectionrm.connect();
	                    // getInputStream throws on an error status, so the 200 check below is
	                    // reached only after a successful response. Any failure leaves firstping
	                    // true, and all first-start pings repeat on the next run.
	                    inBrm = connectionrm.getInputStream();
	                    if (connectionrm.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    	if(firststart){
	                    		firststart=false;
	                    		// commit writes to storage before returning, so the cleared flag
	                    		// is stored even if the process ends right after.
	                    		SharedPreferences.Editor editor = settings.edit();
	            				editor.putBoolean("firstping", firststart);
	            				// Apply the edits!
	            				editor.commit();
	                    	}
	                    	Log.v("BRIVORA", "Success");
	                    }
	                } catch (Exception e) {} 
	                finally {
	                    if (inBrm != null) {
	                        try {
	                        	inBrm.close();
	                        } catch (IOException e) {
	                        }
	                    }
	                    if (connectionrm != null) {
	                    	connectionrm.disconnect();
	                    }
	                }
	                // Flurry installs are reported through the same counter endpoint, tagged
	                // red=flurry, with flurrydata as the publisher ID and firststart fixed at
	                // false.
	                if ("S".equals(flurry)){
	                	HttpURLConnection connectionfl = null;
		                InputStream inBfl = null;
		                try {
		                	StringBuffer aurl = new StringBuffer("https://www.adtracker.example/campaigns/pruebas/countcpd.php");
		                	
		            	    aurl.append("?firststart=").append("false");
		            	    
		            	    aurl.append("&pubid=").append(flurrydata);
		            	    
		        			aurl.append("&udid=").append(UDID);
		        			
		        			aurl.append("&red=").append("flurry");
		        			
		        			String theping = aurl.toString();
		
		        			URL url = new URL(theping);
		        			
		        			connectionfl = (HttpURLConnection) url.openConnection();
		                    connectionfl.setRequestMethod("GET");
		                    connectionfl.setConnectTimeout(10000);
		                    connectionfl.connect();
		                    inBfl = connectionfl.getInputStream();
		                    connectionfl.getResponseCode();
		                } catch (Exception e) {}
		                
	                    finally {
	                        if (inBfl != null) {
	                            try {
	                            	inBfl.close();
	                            } catch (IOException e) {
	                            }
	                        }
	                        if (connectionfl != null) {
	                            connectionfl.disconnect();
	                        }
	                    }
	                	
	                }
	                
	            }
	            
	        }
	    }
	    
	}
