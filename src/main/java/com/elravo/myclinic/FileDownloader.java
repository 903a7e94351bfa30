/*
 * Downloads on a background thread that the constructor starts, so creating the object is the only
 * call needed. Non-2xx responses end the thread before the target file is touched. Other failures
 * delete a partly written file. A downloaded in-memory buffer is passed on only when the tag's
 * string is status_bar.
 */
package com.elravo.myclinic;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//---------------------------------------------------------
// FileDownloader
// 
// Скачивает в отдельном потоке файл по предоставленному URL
// и сохраняет его под предоставленным именем.
//
// Если имя файла начинается с output_buffer, то данные 
// сохраняются во внутреннем буфере; буфер с тегом status_bar
// передаётся в StatusBarNotifications.ByteArrayLoaded.
// 
public class FileDownloader implements Runnable {
	
	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	
	protected String urlToDownload;
	protected String filenameToSave;
	protected boolean outputAsBuffer;
	protected Object tag;
	
	protected boolean failToDaily = false;
	
	public FileDownloader(String url, String filename, Object _tag) {
		urlToDownload = url;
		filenameToSave = filename;
		tag = _tag;					
		
		Log.d("MCdev3","Downloading url: " + url);
		
		// Decided once here; it selects the output stream and also decides whether the stream is
		// closed and the file deleted later.
		outputAsBuffer = filenameToSave.startsWith("output_buffer");
		
		// tag must be non-null, since equals is called on it.
		if (tag.equals("daily_check")) 
			failToDaily = true;
		
		new Thread(this).start();
	}
	
	public void run() {
		  boolean downloaded = false;
		  boolean deleteFile = false;
          InputStream inStream = null;
          OutputStream outStream = null;
          try {
	          URL url = new URL(urlToDownload);
	          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	          connection.connect();
	          // Integer division groups codes by hundreds, so 200 to 299 continue while e.g. 304
	          // or 404 return early.
	          if (connection.getResponseCode() / 100 != 2) {
	        	  // server response code is not 2xx
	        	  Log.d("MCdev2","Queit: Server response code != 200");	        	  
	        	  connection.disconnect();
	        	  return;
	          }	         
			  try {
				  // Removes an existing file of that name before writing; errors are ignored, e.g.
				  // when no such file exists.
				  SDLActivity.mSingleton.deleteFile(filenameToSave);
			  } catch (Exception e) {
			  }
	          if (outputAsBuffer)
	        	  outStream = new ByteArrayOutputStream();
	          else 
	        	  outStream = SDLActivity.mSingleton.openFileOutput(filenameToSave,Context.MODE_PRIVATE);
           
	          inStream = connection.getInputStream();
	          while (!downloaded) {
	        	  byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
	        	  int readed = inStream.read(buffer, 0, DOWNLOAD_BUFFER_SIZE);
	        	  if (readed!=-1)
					outStream.write(buffer, 0, readed);
	        	  else
	        		  downloaded = true;
	          }
	          Log.d("MCdev3","Downloaded and saved file: " + filenameToSave);
          } catch(Exception e) {
        	  deleteFile = true;
          } finally {
              try {
                  if (inStream != null) {
                      inStream.close();
                  }
              } catch (Exception e) {
              }
              // The buffer stream is left open because its bytes are read after the finally block.
              if (!outputAsBuffer)
              try {
                  if (outStream != null) {
                	  outStream.close();
                	  outStream = null;
                  }
              } catch (Exception e) {
              }
          }
          if (deleteFile && !outputAsBuffer)
			  try {
				  SDLActivity.mSingleton.deleteFile(filenameToSave);
			  } catch (Exception e) {
			  }
          
		  // downloaded is true only after the read loop hits end of stream, so a buffer is never
		  // forwarded after an exception.
		  if (outputAsBuffer && downloaded)  {
			  byte[] dataLoaded = ((ByteArrayOutputStream)outStream).toByteArray();
           if (tag.toString().equals("status_bar")) {
         	  StatusBarNotifications.ByteArrayLoaded(dataLoaded, tag);
         	  return;
           }
		  }
	}
}
