/*
 * Sends queued tracking requests to a single entry-point URL. start() launches a low-priority
 * thread that takes a batch from the head of the shared GIStatRequestStorage. The thread POSTs the
 * batch as the form field "data" and removes it from storage only when the reply is 200.
 * sendRequest POSTs one request, either on a new thread or on the caller's thread, and puts it
 * into storage when the reply is not 200, so it waits for a later start(). sendFirstRequest
 * instead sends a GET to the entry point with the head request appended, and removes that request
 * on 200.
 */
package com.elravo.yoxistat;

import android.util.Log;

import com.elravo.yoxistat.log.CustomLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Класс для отправки запросов.
 * Представляет собой тред, который в фоновом режиме, окружении выполняет все запросы
 */
public class GIStatRequestSender {

	
	static final String TAG = GIStatRequestSender.class.getSimpleName();
	
	/**
	 * Bounds the batch loop; the counter starts at 0 and is compared with <=, so one batch can
	 * take up to four requests.
	 */
	static final int MAX_SEND_REQUEST_ATTEMPTS_NUMBER = 3;
	
	/**
	 * Queue shared by both send paths: the batch thread reads from it and removes from it, and
	 * sendRequest adds to it.
	 */
	GIStatRequestStorage requestStorege;
	
	/**
	 * Counts requests taken into the current batch; start() resets it to 0.
	 */
	int attemptsCount = 0;
	
	/**
	 * POST target for batches and single requests, and the prefix that sendFirstRequest appends
	 * the request string to.
	 */
	String enterPointURL = null;
	
	/**
	 * Holds the last batch thread; stop() clears the flag only if a thread was ever created.
	 */
	Thread sendThread = null;
	
	/**
	 * Cleared by stop() to end batch collection; volatile, as the sender thread reads it.
	 */
	volatile boolean workingFlag = false;
	
	/**
	 * A null storage or URL is accepted here, but start() then refuses to run.
	 */
	public GIStatRequestSender(String _enterPointURL, GIStatRequestStorage _requestStorege) {
		
		requestStorege = _requestStorege;
		
		enterPointURL = _enterPointURL;
		
		if (requestStorege != null && enterPointURL != null) {
			
			CustomLog.d(TAG, "create request sender for "+ enterPointURL +"(currently "+ requestStorege.size() +" elements in request query");
		}
	}

	
	/**
	 * Запуск треда
	 * @return - успешность запуска
	 */
	public boolean start() {
		
		boolean result = false;
		
		// Runs only when storage and URL are set, the queue is not empty and no batch is being
		// collected; otherwise it returns false and starts nothing.
		if (requestStorege != null && enterPointURL != null && requestStorege.size() > 0 && !workingFlag) {

			attemptsCount = 0;

			// Set before the thread starts, so a second start() call made meanwhile returns false.
			workingFlag = true;
			
			sendThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String compString = "";
					List<String> batch = new ArrayList<String>();
					// ConcurrentLinkedQueue iterators are weakly consistent, so requests added
					// during collection may or may not be picked up.
					Iterator<String> queued = requestStorege.iterator();
					// Takes up to the attempt limit from the head of the queue into one
					// comma-separated string.
					while (workingFlag && queued.hasNext() && attemptsCount <= MAX_SEND_REQUEST_ATTEMPTS_NUMBER) {

						// The counts 0 to 3 pass the check, so the loop stops after the fourth
						// request or when the queue runs out.
						attemptsCount++;
						String request = queued.next();
						// For example, requests A and B build "A,B,", which is trimmed to "A,B"
						// and sent as "[ A,B ]".
						compString = compString + request + ",";
						batch.add(request);
					}
					
					// Nothing taken (stop() came before the loop): nothing to send.
					if (batch.isEmpty()) {
						workingFlag = false;
						return;
					}
					// Strips the trailing comma.
					compString = compString.substring(0, compString.length()-1);
					
					// The batch stays in storage until the server answers the POST below with 200.
					workingFlag = false;
					// Cleared once collection ends, so start() can launch a new thread while this
					// POST is still running.
					Log.e("MC", "Delay send: " + compString);

		            // 1. create HttpClient
		            DefaultHttpClient httpClient = new DefaultHttpClient();

		         
		            // 2. make POST request to the given URL
		            HttpPost postMethod   = new HttpPost(enterPointURL);

		            try {
		                    // Add your data
		                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		                    nameValuePairs.add(new BasicNameValuePair("data", "[ " + compString + " ]"));
		                    // If encoding throws, the POST goes out with no body.
		                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            } catch (UnsupportedEncodingException e) {
		                    // log exception
		                    e.printStackTrace();
		            }

		            // 3. execute POST request to the given URL
		            try {
		                    HttpResponse httpresp = httpClient.execute(postMethod);

		                    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		                    // Reads the whole response body only to log it.
		                    httpresp.getEntity().writeTo(outstream);
		                    Log.e("MC", "Server out2: " + outstream);
		                    // Only status 200 removes the batch; any other status or an exception
		                    // leaves it queued for a later start().
		                    if (httpresp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
		                    	// Removes the batch's strings from the queue by equality.
		                    	requestStorege.removeAll(batch);
		                    }

		            } catch (Exception e) {
		                    Log.e("MC", "RESPONSE SEND ERROR");
		            } finally {
		                    // Releases the client's connections whatever the outcome.
		                    httpClient.getConnectionManager().shutdown();
		            }
					
				}
			});

			sendThread.setPriority(Thread.MIN_PRIORITY);
			sendThread.start();
			

			result = true;
			
			CustomLog.d(TAG, "start thread for send request (currently "+ requestStorege.size() +" elements in request query");
		}
		
		return result;
	}
	
	
	/**
	 * Метод для остановки работы треда
	 */
	public void stop() {
		
		// Only clears the flag and does not interrupt the thread; a POST already in flight still
		// finishes and may still remove its batch.
		if ( sendThread != null ) {
			
			workingFlag = false;
		}
		
		CustomLog.d(TAG, "try stop sending thread (currently "+ requestStorege.size() +" elements in request query");
	}

    /**
     * Defaults to sending on a new background thread.
     */
    protected void sendRequest(String pRequest){
        sendRequest(pRequest, true);
    }
	
	/**
	 * With inBackground false the task runs on the caller's thread and blocks it for the whole
	 * POST.
	 */
	protected void sendRequest(final String pRequest, boolean inBackground){
        Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                Log.e("MC", "START TREAD");
                HttpURLConnection urlConnection = null;
                int responseCode = -1;
                try {
                    Log.e("MC", "INIT PARAMS");
                        Log.e("MC", pRequest);

                        // 1. create HttpClient
                        DefaultHttpClient httpClient = new DefaultHttpClient();


                        // 2. make POST request to the given URL
                        HttpPost postMethod   = new HttpPost(enterPointURL);

                        try {
                                // Add your data
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                // A single request is wrapped in brackets like a one-element
                                // batch, as "[ A ]".
                                nameValuePairs.add(new BasicNameValuePair("data", "[ " + pRequest + " ]"));
                                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        } catch (UnsupportedEncodingException e) {
                                // log exception
                                e.printStackTrace();
                        }

                        // 3. execute POST request to the given URL
                        try {
                                HttpResponse httpresp = httpClient.execute(postMethod);
                                // Success means "200" appears anywhere in the status line text, as
                                // in "HTTP/1.1 200 OK"; an exception keeps responseCode at -1.
                                if(httpresp.getStatusLine().toString().contains("200")){
                                    responseCode = 200;
                                }
                                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                                httpresp.getEntity().writeTo(outstream);
                                Log.e("MC", "Server out2: " + outstream);
                        } catch (Exception e) {
                                Log.e("MC", "RESPONSE SEND ERROR");
                        } finally {
                                httpClient.getConnectionManager().shutdown();
                        }

                } finally {
                    if(urlConnection != null) { urlConnection.disconnect();};
                            CustomLog.d(TAG, "request response code is " + responseCode);
                            // Any result other than 200, including -1 after an exception, puts the
                            // request into storage; storage.add rejects strings it has already
                            // seen.
                            if(responseCode == HttpURLConnection.HTTP_OK){
                            CustomLog.d(TAG, "request send successfully");
                    } else {
                                Log.e("MC", "request added to storage");
                            requestStorege.add(pRequest);
                    }
                }
            }
        };
        if (inBackground) {
            Log.e("MC", "CREATE TREAD");
            Thread sendThread = new Thread(sendTask);
            Log.e("MC", "SET PRIORITY");
            sendThread.setPriority(Thread.MIN_PRIORITY);
            Log.e("MC", "START TREAD");
            sendThread.start();
            Log.e("MC", "RETURN");
        } else {
            sendTask.run();
        }
	};
	
	
	/**
	 * Метод для отправки перого запроса, в порядке очереди 
	 * @return - результат успеха или неудачи
	 */
	private boolean sendFirstRequest() {
		
		boolean result = false;
		
		// element() throws NoSuchElementException on an empty queue, so storage must hold at least
		// one request.
		String request = requestStorege.element();
		
		CustomLog.d(TAG, "request URL is " + request);
		CustomLog.d(TAG, "currently "+ requestStorege.size() +" elements in request query");
		
		CustomLog.d(TAG, "start send request....");
		
		HttpURLConnection urlConnection = null;

		int responseCode = -1;
		URL url;
		try {
			// The request is appended as is; a builder string such as "?ak=1&s=h" gives entryPoint
			// + "?ak=1&s=h".
			url = new URL(enterPointURL + request);
		

			urlConnection = (HttpURLConnection) url.openConnection();
			// The body is read to its end and discarded before the response code is read.
			InputStream is = urlConnection.getInputStream();

			while (is.read()>=0);
			
			// For error statuses HttpURLConnection.getInputStream throws IOException first, so
			// responseCode stays -1 and the request is kept.
			responseCode = urlConnection.getResponseCode();
			
			is.close();
		} catch (MalformedURLException e) {
		
			CustomLog.d(TAG, "something happend :( "+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			
			CustomLog.d(TAG, "something happend :( "+ e.getMessage());
			e.printStackTrace();
		} finally {
			
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		
			CustomLog.d(TAG, "request response code is " + responseCode);
			
			// Only a 200 reply removes the head request and makes the method return true.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				CustomLog.d(TAG, "request send successfully and remove from request storage");
				requestStorege.remove(request);

				result = true;
			}
		}
	
		return result;
	}
}
