/*
 * Builds signed HTTP requests, sends them on one of three threading modes, and validates signed
 * JSON replies. sendPostRequest and sendGetRequest add a device and locale suffix, and makeRequest
 * adds device identifiers plus an MD5 hash over salt, ids, action and a random seed.
 * processRequest hands the resulting RequestData to handleRequest, which streams the body and
 * reports to a RequestListener. The caller later passes the same seed to parseJSONResponse, which
 * checks the reply's hash against the salt and its rand field against the seed. Each constructor
 * call stores itself in a static slot read through instance(), so a manager must exist before
 * instance() is used.
 */
package com.elravo.myclinic.garsanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.myclinic.SDLActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestManager {

    private static final String DEFAULT_REQUEST_SALT = "REQUEST_SALT_PLACEHOLDER";

    public static final int RM_BAD_RESPONSE = -1;
    public static final int RM_OK = 0;

    /**
     * Overwritten by each constructor call, so instance() returns the most recently created
     * manager, or null before any exists.
     */
    private static RequestManager instance = null;
    public static RequestManager instance() { return instance; }

    /**
     * Carries one request from makeRequest through handleRequest to the listener callbacks.
     * randSeed stays 0 unless system info was added, and data is non-null only for POST.
     */
    private class RequestData
    {
        int randSeed;
        URL url;
        int timeout;
        RequestListener listener;
        String data;
        byte []responseData;
    }

    /**
     * Callbacks run on the thread the thread option selects. onDataReceived gets the growing
     * buffer after each chunk, and getCancelFlag is polled between reads to abort.
     */
    public interface RequestListener
    {
        void onSuccess(int rand, byte[] data);
        void onFailure();
        void onDataReceived(ByteArrayOutputStream bos);
        boolean getCancelFlag();
    }

    private Context ctx;
    private String _salt;
    int _connId;

    // Ignore hashes for all requests
    private boolean mIgnoreHashCheck = false;

    /**
     * No-op listener, so subclasses override only what they need; mCancelFlag is volatile so a
     * flag set on one thread is seen by the thread doing the read.
     */
    public static class RequestAdapter implements RequestListener
    {
        protected volatile boolean mCancelFlag = false;
        public void onSuccess(int rand, byte[] data) { }
        public void onFailure() { }
        public void onDataReceived(ByteArrayOutputStream bos) { }
        public boolean getCancelFlag() { return mCancelFlag; }
    }

    /**
     * Read only by processRequest; any other value just logs an error and drops the request
     * without calling the listener.
     */
    public static final int THREAD_OPTION_SAME = 0;
    public static final int THREAD_OPTION_SEPARATE = 1;
    public static final int THREAD_OPTION_ASYNC_TASK = 2;

    // Worker for THREAD_OPTION_SEPARATE; reset to null once the queue is drained.
    private Thread workingThread = null;

    /**
     * Pending requests for THREAD_OPTION_SEPARATE, drained in FIFO order by a single worker.
     */
    private ConcurrentLinkedQueue<RequestData> queue = new ConcurrentLinkedQueue<RequestData>();

    public RequestManager(Context ctx) {
        this.ctx = ctx;
        _salt = DEFAULT_REQUEST_SALT;
        _connId = 0;
        instance = this;
    }

    public void setSalt(String salt) {
        _salt = salt;
    }

    public void setIgnoreHash(boolean ignore) {
        mIgnoreHashCheck = ignore;
    }

    /**
     * Builds the form body. The hash is MD5 of salt, udid, imei, action and rand joined with no
     * separators, so the input ends with the action followed by the nine digits of the seed.
     * Device ids that cannot be read stay "0", and a null IMSI becomes empty, while a null IMEI or
     * guid is formatted as the text "null". The action goes last, so any '&'-separated pairs
     * inside requestString become extra top-level parameters.
     */
    private String makeRequestString(String requestString, int randSeed) {
        String udid = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String imei = "0";
        String imsi = "0";
        // Any exception, such as a missing permission or service, is swallowed and leaves the "0"
        // defaults in place.
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId();
            imsi = mTelephonyMgr.getSubscriberId();
        } catch (Exception e) { }

        if(imsi == null)
            imsi = "";

        String randomParamStr = String.valueOf(randSeed);

        StringBuilder temp = new StringBuilder(200);
        temp.append(_salt);
        temp.append(udid);
        temp.append(imei);
        temp.append(requestString);
        temp.append(randomParamStr);

        String hash = calcMD5Hash(temp.toString());

        String guid = "";
        // Relies on the static activity singleton; if that lookup throws, guid stays empty.
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
            guid = prefs.getString("MC_guid", null);
        } catch (Exception e) {  }

        StringBuilder postData = new StringBuilder(200);

        postData.append(String.format("udid=%s&", udid));
        postData.append(String.format("imei=%s&", imei));
        postData.append(String.format("imsi=%s&", imsi));
        postData.append(String.format("guid=%s&", guid));
        postData.append(String.format("rand=%s&", randomParamStr));
        postData.append(String.format("hash=%s&", hash));
        postData.append(String.format("action=%s", requestString));

        return postData.toString();
    }

    /**
     * Returns null when the URL is malformed. For GET the params go after '?' and data stays null,
     * so handleRequest sends no body; for POST the URL is left bare and the params become the
     * body.
     */
    private RequestData makeRequest(String urlString, String requestString, boolean methodGet, boolean addSystemInfo, int randSeed) {

        RequestData request = new RequestData();

        String params;

        if(addSystemInfo)
            params = makeRequestString(requestString, randSeed);
        else
            params = requestString;

        if(methodGet)
            urlString += "?" + params;

        Log.v("request:", params);

        try {
            request.url = new URL(urlString);
            if(!methodGet)
                request.data = params;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    /**
     * Returns false on any exception, including connect failure, timeout or user cancel; on true,
     * responseData holds the whole body.
     */
    private boolean handleRequest(RequestData reqData) {
        boolean ok = true;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = reqData.url.openConnection();
            // Only the connect timeout is set; reads use the connection's own default.
            conn.setConnectTimeout(reqData.timeout);

            // Override default keep-alive
            conn.setRequestProperty("Connection", "close");

            // Writing output must come before getInputStream, and turning on output is what makes
            // an HTTP connection send a POST.
            if(reqData.data != null) {
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(reqData.data);
                wr.flush();
                wr.close();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(conn.getInputStream());
            byte b[] = new byte[4096];

            int rsize;

            rsize = bis.read(b);
            while(rsize > -1)
            {
                bos.write(b, 0, rsize);
                // The listener sees the cumulative buffer, not just the new bytes: with full
                // 4096-byte reads of a 10000-byte body it sees sizes 4096, 8192 and 10000.
                if(reqData.listener != null)
                    reqData.listener.onDataReceived(bos);
                rsize = bis.read(b);
                // look for cancel task
                if(reqData.listener != null && reqData.listener.getCancelFlag())
                {
                    throw new InterruptedException("cancelled by user");
                }
            }

            bos.flush();

            reqData.responseData = bos.toByteArray();
        } catch (Exception e) {
            Log.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
            ok = false;
        } finally {
            try {
                if (bis != null)
                    bis.close();
            } catch (IOException e) { }
        }

        return ok;
    }

    /**
     * Picks where the I/O and callbacks run. SAME blocks the caller, SEPARATE queues the request
     * for one shared worker, and ASYNC_TASK reads in the background and calls back on the UI
     * thread.
     */
    private void processRequest(final RequestData requestData, int threadOption) {

        if(threadOption == THREAD_OPTION_SAME) {
            // send request in the same thread
            boolean success = handleRequest(requestData);
            if (requestData.listener != null) {
                if (success)
                    requestData.listener.onSuccess(requestData.randSeed, requestData.responseData);
                else
                    requestData.listener.onFailure();
            }

        } else if(threadOption == THREAD_OPTION_SEPARATE) {
            // send request in a separate worker thread

            queue.add(requestData);
            // Creating the worker under the same lock as the worker's empty-poll reset keeps at
            // most one worker alive, so queued requests run one after another.
            synchronized (this) {
                if(workingThread == null) {
                    workingThread = new Thread(new Runnable() {
                        public void run()
                        {
                            while (true) {
                                RequestData reqData;
                                // the empty poll and the reset go together, so a request queued
                                // after them starts a new worker
                                synchronized (RequestManager.this) {
                                    reqData = queue.poll();
                                    if(reqData == null) {
                                        workingThread = null;
                                        break;
                                    }
                                }
                                // Runs outside the lock so callers can keep queuing while a
                                // request is in flight.
                                boolean success = handleRequest(reqData);
                                if (reqData.listener != null) {
                                    if (success)
                                        reqData.listener.onSuccess(reqData.randSeed, reqData.responseData);
                                    else
                                        reqData.listener.onFailure();
                                }
                            }
                        }
                    });
                    workingThread.start();
                }
            }

        } else if(threadOption == THREAD_OPTION_ASYNC_TASK) {

            // The task fields carry the request and its result from doInBackground to
            // onPostExecute; failure is reported unless the read succeeded and produced a body.
            new AsyncTask<RequestData, Void, Void>()
            {
                private RequestData mData;
                private boolean mSuccess;

                @Override
                protected Void doInBackground(RequestData... params) {
                    mData = params[0];
                    mSuccess = handleRequest(mData);
                    return null;
                }

                @Override
                protected void onPostExecute(Void arg) {
                    if (mData.listener != null)
                    {
                        if (mSuccess && mData.responseData != null)
                            mData.listener.onSuccess(mData.randSeed, mData.responseData);
                        else
                            mData.listener.onFailure();
                    }
                }
            }.execute(requestData);

        } else {
            Log.e("RequestManager: ", "unknown threadOption!");
        }

    }

    /**
     * Builds the suffix for every signed request. Model and SDK version are URL-encoded,
     * resolution looks like "1080x1920", and lang and country are inserted unencoded.
     */
    private String systemInfoRequstParams() {
        String model = Build.MODEL;

        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e1) { }

        Display display = ((WindowManager) ctx.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        String resolution = String.format(Locale.US, "%dx%d", width, height);

        String systemVersion = Build.VERSION.SDK_INT + "";
        try {
            systemVersion = URLEncoder.encode(systemVersion, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        // The multiply goes through double and the cast truncates: 12345678 ms gives 12345.678,
        // then 12345 seconds.
        long seconds = (long) (System.currentTimeMillis() * 0.001);
        String time = String.format(Locale.US, "%d", seconds);

        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        String params = String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s",
                model, resolution, systemVersion, time, lang, country);

        return params;
    }

    private void sendRequest(String urlString, String requestString, int timeout, boolean methodGet, boolean addSystemInfo,
                             int threadOption, RequestListener listener) {

        // Math.random() is in [0,1), so the seed falls in 100000000..999999998 and always has nine
        // digits.
        int randSeed = (int)(Math.random() * (999999999 - 100000000) + 100000000);

        String sysinfo = systemInfoRequstParams();
        // Added before makeRequest, so these pairs are both covered by the hash as part of the
        // action and sent as top-level parameters.
        requestString += "&" + sysinfo;

        RequestData data = makeRequest(urlString, requestString, methodGet, addSystemInfo, randSeed);
        if (data == null) {
            Log.e("SDL", "sendRequest: failed to make request");
            if (listener != null)
                listener.onFailure();
        } else {
            data.timeout = timeout;
            data.listener = listener;
            // Only signed requests record the seed; otherwise listeners receive 0 as rand.
            if(addSystemInfo)
                data.randSeed = randSeed;

            processRequest(data, threadOption);
        }
    }

    /**
     * Sends a POST with device fields; the rand passed to onSuccess is what parseJSONResponse must
     * be given.
     */
    public void sendPostRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
        sendRequest(urlString, requestString, timeout, false, true, threadOption, listener);
    }

    public void sendGetRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
        sendRequest(urlString, requestString, timeout, true, true, threadOption, listener);
    }

    /**
     * Sends a GET with no listener, no device fields and no system suffix; requestString goes into
     * the URL exactly as given.
     */
    public void sendSimpleGetStat(String urlString, String requestString, int timeout, boolean separateThread) {
        RequestData data = makeRequest(urlString, requestString, true, false, 0);
        if (data == null) {
            Log.e("SDL", "sendSimpleGetStat: failed to make request");
            return;
        }
        data.timeout = timeout;
        processRequest(data, separateThread? THREAD_OPTION_SEPARATE : THREAD_OPTION_SAME);
    }

    /**
     * The reply hash is MD5 of the JSON text followed by the salt, the opposite order from the
     * request hash, where the salt comes first. With mIgnoreHashCheck set, any hash passes.
     */
    private boolean checkHash(String hash, String data) {
        String realHash = calcMD5Hash(data + _salt);

        // Check result integrity if hash checking is not turned off (for debug purposes)
        return (mIgnoreHashCheck || hash.equals(realHash));
    }

    /**
     * Expects "hash=<hex>&json=<text>". It returns null on any format, hash, parse or rand
     * mismatch. When error is nonzero it returns a map with only "error" and an optional non-empty
     * "msg"; otherwise it returns the whole decoded object. For "hash=ab12&json={...}", '&' is at
     * index 9 and the split gives ["hash","ab12"].
     */
    public HashMap<String, Object> parseJSONResponse(int req_rand, String response)
    {
        int location = response.indexOf("&");
        if(location == -1 || location == 0)
            return null;

        String hashPart = response.substring(0, location);
        String[] hashParts = hashPart.split("=");
        if(hashParts.length != 2 || !hashParts[0].equals("hash"))
            return null;


        String jsonPart = response.substring(location + 1);
        // Searches the whole response, so this finds the '=' after "hash" at index 4, which equals
        // the length of "json"; cutting jsonPart at 4 then yields its name.
        location = response.indexOf("=");
        if(location == -1 || location < 4)
            return null;

        String jsonPartName = jsonPart.substring(0, location);
        if(!jsonPartName.equals("json"))
            return null;

        String jsonStr = jsonPart.substring(location + 1);
        if(!checkHash(hashParts[1], jsonStr))
        {
            return null;
        }

        HashMap<String, Object> result = new HashMap<String, Object>();

        // Values typed as Object go through NaturalDeserializer. The casts below need Integer for
        // error and String for rand: a wrong type for error is ignored, but a wrong type for rand
        // returns null.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
        Gson g = gsonBuilder.create();

        HashMap<String, Object> obj;
        try {
            // The target class is HashMap, so the top-level JSON must be an object; a parse
            // failure returns null.
            obj = g.fromJson(jsonStr, result.getClass());
        } catch (Exception e) { return null;}

        Integer errno;
        try {
            errno = (Integer)obj.get("error");
            if(errno != null && errno != 0)
            {
                result = new HashMap<String, Object>();
                result.put("error", errno);
                if(obj.containsKey("msg"))
                {
                    String mess = (String)obj.get("msg");
                    if(mess != null && mess.length() > 0)
                    {
                        result.put("msg", mess);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            // Do nothing, just ignore error
        }

        String rand;
        try {
            rand = (String)obj.get("rand");
            if(rand == null)
                return null;

            Integer rand_int = Integer.parseInt(rand);

            // The Integer is unboxed, so this compares values, not references.
            if(rand_int != req_rand)
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return obj;
    }

    /**
     * Returns null for null or empty input, or if MD5 is unavailable; otherwise 32 lowercase hex
     * characters. ISO-8859-1 maps each char to one byte, so value.length() equals the byte count,
     * and chars outside that set become '?'.
     */
    public final String calcMD5Hash(final String value) {
        if (value == null || value.length() == 0)
            return null;
        try {
            final MessageDigest hashEngine = MessageDigest.getInstance("MD5");
            hashEngine.update(value.getBytes("iso-8859-1"), 0, value.length());
            return convertToHex(hashEngine.digest());
        } catch (final Exception e) {

        }
        return null;
    }

    /**
     * The do-while runs twice per byte, high nibble first: byte 0xAF gives "af" and 0x05 gives
     * "05". The mask after >>> clears the sign-extended bits of negative bytes.
     */
    private static final String convertToHex(final byte[] data) {
        if (data == null || data.length == 0)
            return null;

        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((halfbyte >= 0) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
