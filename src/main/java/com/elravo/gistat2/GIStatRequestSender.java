/*
 * Sends signed query strings to the server by appending each one to the base URL and opening a
 * connection, and only a 200 response counts as delivered. A single request runs either on its own
 * low-priority thread or on the caller's thread, and a failed one is added to the shared request
 * storage. start() launches a thread that works through that storage, removes each request once it
 * is delivered, and gives up after three failures. stop() only clears the flag that this loop
 * checks.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Request sender sends requests from request storage to server in a background thread
 */
public class GIStatRequestSender {
	
	static final String TAG 								= GIStatRequestSender.class.getSimpleName();
	// How much times sender tries to send request?
	static final int MAX_SEND_REQUEST_ATTEMPTS_NUMBER 		= 3;
	
	/**
	 * Counts failures in the current run. Only start() resets it and a success does not, so three
	 * failures in total end the run.
	 */
	int attemptsCount										= 0;
	// Server entry point address
	String enterPointURL 									= null;
	GIStatRequestStorage requestStorege 					= null;
	
	Thread sendThread 										= null;
	// initialy sender doesn't work
	volatile boolean workingFlag 							= false;
	
	public GIStatRequestSender(String _enterPointURL, GIStatRequestStorage _requestStorege) {
		requestStorege = _requestStorege;
		enterPointURL = _enterPointURL;
		
		if (requestStorege != null && enterPointURL != null) {
			CustomLog.d(TAG, "create request sender for " + enterPointURL + "(currently " + requestStorege.size() + " elements in request query");
		} 
	}
	
	public boolean start() {

		// Returns false without starting a thread when there is nothing queued or a run is already
		// active.
		if (requestStorege == null || enterPointURL == null || requestStorege.size() <= 0 || workingFlag) {
			return false;
		}
		
		// if stopped before.
		attemptsCount = 0;
		workingFlag = true;
		
		sendThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (workingFlag == true && requestStorege.size() > 0 && attemptsCount < MAX_SEND_REQUEST_ATTEMPTS_NUMBER) {
					if (!sendFirstRequest()) {
						CustomLog.d(TAG, "Unsuccess send request, attempt number " + attemptsCount + " from " + MAX_SEND_REQUEST_ATTEMPTS_NUMBER);
						attemptsCount++;
					}
				}
				// Clearing the flag when the thread exits lets a later start() launch a new
				// thread.
				workingFlag = false;
			}
		});
		sendThread.setPriority(Thread.MIN_PRIORITY);
		sendThread.start();
		
		CustomLog.d(TAG, "start thread for send request (currently " + requestStorege.size() + " elements in request query");
		return true;
	}
	
	public void stop() {
		// The loop finishes the request it is working on and then exits; it is not interrupted.
		if (sendThread != null) workingFlag = false;
		CustomLog.d(TAG, "try stop sending thread (currently " + requestStorege.size() + " elements in request query");
	}
	
	protected void sendRequest(final String pRequest) {
		sendRequest(pRequest, true);
	}
	
	protected void sendRequest(final String pRequest, boolean inBackground) {
		
		Runnable sendRequestRunnable = new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				int responseCode = -1;
				
				try {
					URL url = new URL(enterPointURL + pRequest);
					urlConnection = (HttpURLConnection) url.openConnection();
					// An IOException anywhere in this block leaves responseCode at -1, so the
					// request is not treated as delivered.
					InputStream is = urlConnection.getInputStream();
					while (is.read() >= 0) {};
					responseCode = urlConnection.getResponseCode();
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					CustomLog.d(TAG, "something happend :( " + e.getMessage());
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					
					CustomLog.d(TAG, "request response code is " + responseCode);
					// Returning from finally skips the add below, so only a 200 keeps the request
					// out of storage; a 500 or an IOException falls through and stores it.
					if (responseCode == 200) {
						CustomLog.d(TAG, "request send successfully");
						return;
					}
				}
				CustomLog.d(TAG, "request added to storage");
				requestStorege.add(pRequest);
			}
		};
		if(inBackground) {
			Thread thread = new Thread(sendRequestRunnable);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		else {
			// With inBackground false, the caller's thread waits for the whole network exchange to
			// finish.
			sendRequestRunnable.run();
		}
	}
	
	/**
	 * The request is removed from storage only after a 200 response; any other result returns
	 * false, and the run loop counts that as a failure.
	 */
	private boolean sendFirstRequest() {
		// first, get a element of request query
		String request = requestStorege.element();
		HttpURLConnection urlConnection = null;
		
		CustomLog.d(TAG, "request URL is " + request);
		CustomLog.d(TAG, "currently " + requestStorege.size() + " elements in request query");
		CustomLog.d(TAG, "start send request....");
		
		int responseCode = -1;
		
		try {
			URL url = new URL(enterPointURL + request);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream is = urlConnection.getInputStream();
			while (is.read() >= 0) {};
			responseCode = urlConnection.getResponseCode();
			
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			CustomLog.d(TAG, "something happend :( " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			
			CustomLog.d(TAG, "request response code is " + responseCode);
			if (responseCode == 200) {
				CustomLog.d(TAG, "request send successfully and remove from request storage");
				requestStorege.remove(request);
				return true;
			}
		}
		return false;
		
	}
	
	
	
}
