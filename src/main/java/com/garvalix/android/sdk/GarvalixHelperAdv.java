/*
 * Reports a download for a transaction to a remote endpoint at most once, using a private marker
 * file to remember success. It checks the app's file list for the marker, sends a GET carrying the
 * transaction id and the device hash from the inherited getUserHash, and reads the first response
 * line. It writes the marker only when that line is non-empty and the status is 200. Any failure
 * leaves no marker, so a later call sends the request again.
 */
package com.garvalix.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class GarvalixHelperAdv extends GarvalixHelper {

    /**
     * Only this file's existence is checked; its contents are never read.
     */
    private static final String FILE_NAME = "garvalixDownloadReported";

    public static void reportDownload(Activity context, String transactionId) {

        boolean existTransactionLog = false;

        String[] files = context.fileList();

        for (String file : files) {
            if (FILE_NAME.equals(file)) {
                existTransactionLog = true;
            }
        }

        if (!existTransactionLog) {

            try {
                // Event code 4 is fixed, and the single-argument encode uses the platform default
                // charset.
                URL requestUrl = new URL("https://action.adreport.example/?e=" + 4 + "&t=" + URLEncoder.encode(transactionId) + "&c=" + getUserHash(context));

                URLConnection requestConnection = null;

                BufferedReader reader = null;

                try {

                    requestConnection = requestUrl.openConnection();
                    reader = new BufferedReader(new InputStreamReader(requestConnection.getInputStream()));

                    String result = null;

                    boolean responseOk = false;

                    // Only the first line counts; an empty body or an empty first line leaves
                    // responseOk false.
                    if ((result = reader.readLine()) != null) {
                        responseOk = result.length() > 0;
                    }

                    reader.close();

                    if (responseOk && requestConnection instanceof HttpURLConnection) {
                        HttpURLConnection httpRequestConnection = (HttpURLConnection) requestConnection;

                        // Only exactly 200 writes the marker; a non-empty body with 201 does not.
                        if (httpRequestConnection.getResponseCode() == 200) {

                            FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);

                            fos.write("OK".getBytes());

                            fos.close();

                        }
                    }
                } catch (IOException e) {
                    // The exception is swallowed and no marker is written, so the next call
                    // retries.
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    // Disconnecting here releases the connection on success and on failure alike.
                    if (requestConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection) requestConnection).disconnect();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


        }
    }
}
