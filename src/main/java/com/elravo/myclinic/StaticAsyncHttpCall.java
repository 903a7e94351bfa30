/*
 * Sends a GET request on a background thread and reports the outcome through EventCall.FinishOk or
 * EventCall.FinishFailed. Request starts the thread and returns at once. run counts only HTTP 200
 * as success, and any exception, including a connect timeout after 10 seconds, is a failure. The
 * connection is disconnected whenever it was opened.
 */
package com.elravo.myclinic;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread {

	private String url;
	
	private StaticAsyncHttpCall(String url) {
		this.url = url;
	}
	
	public static void Request(String url) {
		Log.d("MC", "EventCall: Request: " + url);
		new Thread(new StaticAsyncHttpCall(url)).start();
	}

    protected void HandleFailed() {
		Log.d("MC", "EventCall: HandleFailed");
    	EventCall.FinishFailed();
    }
    
    protected void HandleOk() {
		Log.d("MC", "EventCall: HandleOk");
    	EventCall.FinishOk();
    }

	@Override 
	public void run() {
		Log.d("MC", "EventCall: Run ok!");
		HttpURLConnection conn=null;
        try
        { 
        	URL u = new URL(url);
        	conn = (HttpURLConnection)u.openConnection();
        	conn.setRequestMethod("GET");
        	conn.setConnectTimeout(10000);
        	conn.connect();
        	// The body is fetched and discarded before the status code is checked.
        	conn.getContent();

        	if(conn.getResponseCode() != 200)
        		HandleFailed();
        	else
        		HandleOk();
        }
        catch (Exception e)
        {
        	HandleFailed();
        }
        finally
        {
        	if(conn != null)
        		conn.disconnect();
        }
	}
}
