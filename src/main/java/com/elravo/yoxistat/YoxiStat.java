package com.elravo.yoxistat;

import android.content.Context;
import android.util.Log;

import com.elravo.helpers.CommonHelper;
import com.elravo.yoxistat.helpers.IOHelper;
import com.elravo.yoxistat.helpers.UDIDHelper;
import com.elravo.yoxistat.log.CustomLog;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Public class. All interface data are here.
 */
public class YoxiStat {

    /**
     * Social network connect metric
     */
    public static final String SN_FACEBOOK = "fb";
    public static final String SN_VK = "vk";
    public static final String SN_GPLUS = "gplus";
    public static final String SN_TWITTER = "twitter";
    /**
     * Social network post metric
     */
    // post new building
    public static final String SN_REASON_BUILDING_NEW = "bldnew";
    // post building upgrade
    public static final String SN_REASON_BUILDING_UPGRADE = "bldupg";
    // post start game
	public static final String SN_REASON_START_PLAYING = "playing";
	// post help request
	public static final String SN_REASON_HELP_REQUEST = "help";
	// post quest progress
	public static final String SN_REASON_QUEST = "quest";
	// post level up
    public static final String SN_REASON_LEVELUP = "levelup";
    // post charged collection
    public static final String SN_REASON_COLLECTION_CHARGED = "colch";
    // post screenshot
    public static final String SN_REASON_SCREENSHOT = "ss";
    // post for any other reason
	public static final String SN_REASON_OTHER = "other";
    
    
    /**
     * YoxiStat SDK version
     */
    static final int SDK_VERSION = 101;
    static final String TAG = YoxiStat.class.getSimpleName();
    /**
     * Default server URL
     */
    static final String DEFAULT_SERVER_URL = "http://stats.example/add_metric.php";

    /**
     * Server URL, can be changed throught public {@link #init(android.content.Context param1, int param2, String param3, String param4) } parameter.
     */
    static String SERVER_URL = DEFAULT_SERVER_URL;

    /**
    * Maximum requests limit.
    */
    static final long MAX_REQUEST_LIMIT = 500;

    /**
    * Seconds in one day.
    */
    static final long SEC_PER_DAY = 86400;

    /**
    * Metrics names.
    */
    static final String METRIC_DEVICE_INFO = "di";
    static final String METRIC_TUTORIAL = "tu";
    static final String METRIC_GAMESESSION = "gs";
    static final String METRIC_INSTALLATION = "is";
    static final String METRIC_LEVELUP = "lu";
    static final String METRIC_REAL_PAYMENT = "rp";
    static final String METRIC_GAME_PAYMENT = "gp";
    static final String METRIC_SN_CONNECT = "sc";
    static final String METRIC_SN_POST = "sp";

    /**
    * Storage names.
    */
    static final String SHARE_DELAYED = "YoxiStatDelayedStorage" + String.valueOf(SDK_VERSION);
    static final String SHARE_REQUEST = "YoxiStatRequestStorage" + String.valueOf(SDK_VERSION);
    static final String SHARE_FLOW_IN = "YoxiStatInFlowStorage" + String.valueOf(SDK_VERSION);
    static final String SHARE_FLOW_OUT = "YoxiStatOutFlowStorage" + String.valueOf(SDK_VERSION);

    // tracking special cases
    /**
    * Anticheat name
    */
    static final String ANTICHEAT_STORAGE = "Yoxi_storage_anticheat";
    static final String ANTICHEAT_PREFERENCES_NAME = "Yoxi_preferences";
    /**
    * Counter for counting user cheating activity for device time
    */
    static int ANTICHEAT_EVENTS_COUNT = 0;
   /**
    * Flag for restricting cheating users
    */
    static boolean ANTICHEAT_IS_CHEATER = false;

    private static Context context;

    /**
    * UDID settings
    */
    private static String systemUDID;
    private static String customUDID;
    private static String generatedUDID;
    private static String macAddress;

    /**
    * Resume tracker
    */
    private static boolean RESUMED = false;

    /**
     * App key and secret key
     */
    protected static int appKey = -1;
    protected static String secretKey = "";

    /**
    * Unsent requests.
    */
    private static GIStatRequestStorage requestStorage;
    private static GIStatRequestSender requestSender;

    /**
     * Delayed storages
     */
    protected static HashMap<String, Long> valuesForDelayedMetrics = new HashMap<String, Long>();

    private static long getCurrentUnixTime()
    {
        // Once set, the delegate replaces the system clock for every metric, for day keys and for
        // the clock check in resume.
        if (timeDelegate != null)
        {
            return timeDelegate.getCurrentUnixTime();
        }
        else
        {
            return CommonHelper.getCurrentUnixTime();
        }
    }

    private static long getCurrentUnixTimeDay()
    {
        // Integer division floors to the day number, for example 172800 / 86400 = 2, and 172799
        // gives 1.
        return YoxiStat.getCurrentUnixTime()/SEC_PER_DAY;
    }

    /**
     * Values for delayed metrics keys.
     */
    private static final String DV_CURRENT_LEVEL = "current_level";
    private static final String DV_RESUME_TIME = "resume_time";
    private static final String DV_DEVICE_INFO_TIME = "device_info_time";
    private static final String DV_INGAME_PAYMENT_DAY = "ingame_payment_day";

    /**
     * Timeout when device metrics will be automatically rewritten.
     * Timeout - 14 * SEC_PER_DAY = two weeks
     */
    static final long TIMEOUT_DEVICE_INFO = 14 * SEC_PER_DAY;

    /**
     * Init method, must be called on start of main activity.
     * @param _context
     * @param _appKey
     * @param _secretKey
     * @param serverURL - Server URL
     */
    public static void init(Context _context, int _appKey, String _secretKey, String serverURL)
    {
        // The URL has to be set before the other init, which hands SERVER_URL to the sender.
        YoxiStat.SERVER_URL = serverURL;
        YoxiStat.init(_context, _appKey, _secretKey);
    }

    /**
     * Init method, must be called on start of main activity.
     * @param _context
     * @param _appKey
     * @param _secretKey
     */
    public static void init(Context _context, int _appKey, String _secretKey)
    {
       Log.e("MC", "START YOXISTAT");
       context = _context;
       appKey = _appKey;
       secretKey = _secretKey;

        systemUDID = UDIDHelper.getSystemUDID(context);
        customUDID = UDIDHelper.getCustomUDID(context);
        generatedUDID = UDIDHelper.getGeneratedUDID(context);
        macAddress = UDIDHelper.getMac(context);
        // Defaults go in before loading, so if the load throws, every delayed key still has a
        // value. A successful load replaces the whole map with the stored one.
        initDelayedValues();
        loadDelayedValues();
        requestStorage = new GIStatRequestStorage(MAX_REQUEST_LIMIT);
        requestStorage.load(context, SHARE_REQUEST);
        // The sender shares the storage that was just loaded, so it sends what is queued there.
        requestSender = new GIStatRequestSender(SERVER_URL, requestStorage);

        // The map always holds this key here because initDelayedValues ran first, so the cast from
        // Long to long has a value to unbox. Device info is sent when more than two weeks have
        // passed since the last report, and also on the first run, when the stored time is still
        // 0.
        long lastDeviceInfoTime = valuesForDelayedMetrics.get(DV_DEVICE_INFO_TIME);
        if (YoxiStat.getCurrentUnixTime() - lastDeviceInfoTime > TIMEOUT_DEVICE_INFO)
        {
            deviceInfoEvent();
        }
    }

    /**
     * Adds default values for all local storages.
     */
    protected static void initDelayedValues()
    {
        YoxiStat.valuesForDelayedMetrics.put(DV_CURRENT_LEVEL, 1L);
        YoxiStat.valuesForDelayedMetrics.put(DV_RESUME_TIME, 0L);
        YoxiStat.valuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, 0L);
        YoxiStat.valuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, 0L);
    }

    /**
     * Saves all local storages data into storage.
     */
    protected static void saveDelayedValues()
    {
        try
        {
           
            // The three stores are written in turn. An IOException stops the writes that remain
            // and is only printed.
            IOHelper.saveObjectToFile(context, YoxiStat.valuesForDelayedMetrics, SHARE_DELAYED, Context.MODE_PRIVATE);
            IOHelper.saveObjectToFile(context, YoxiStat.inFlowPayments, SHARE_FLOW_IN, Context.MODE_PRIVATE);
            IOHelper.saveObjectToFile(context, YoxiStat.outFlowPayments, SHARE_FLOW_OUT, Context.MODE_PRIVATE);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads all data from storage.
     */
    @SuppressWarnings("unchecked")
	protected static void loadDelayedValues()
    {
       
        try {
			// Each cast assumes the file holds the type that saveDelayedValues wrote there.
			YoxiStat.valuesForDelayedMetrics = (HashMap<String, Long>) IOHelper.loadObjectFromFile(context, SHARE_DELAYED);
			YoxiStat.inFlowPayments =(GIStatInGameFlow) IOHelper.loadObjectFromFile(context, SHARE_FLOW_IN);
	        YoxiStat.outFlowPayments = (GIStatInGameFlow) IOHelper.loadObjectFromFile(context, SHARE_FLOW_OUT);
	        
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }

    /**
     * Application resumed, must be called from main activity {@link android.app.Activity#onResume() onResume()}.
     */
    public static void resume()
    {
        // Repeated resume calls without a suspend in between are ignored, so the resume time and
        // the sender start happen once per session.
        if (!RESUMED)
        {
            RESUMED = true;
            
            //Anticheat
            Map<String, Object> data = IOHelper.loadData(context, ANTICHEAT_STORAGE);
            // Stored values are read back through their string form, because the storage returns
            // Objects.
            if (data.get("ischeater") != null) {
            ANTICHEAT_IS_CHEATER = Boolean.valueOf(String.valueOf(data.get("ischeater")));
            }
            else
            {
                ANTICHEAT_IS_CHEATER = false;
            }
            if (!ANTICHEAT_IS_CHEATER)
             {
                // Long.MIN_VALUE marks a time that was never stored, so no check runs on the very
                // first resume.
                Long time = Long.MIN_VALUE;
                if (data.get("time") != null) {
                    time = Long.valueOf(String.valueOf(data.get("time")));
                }
                if (data.get("count") != null) {
                    ANTICHEAT_EVENTS_COUNT = Integer.valueOf(String.valueOf(data.get("count")));
                }
                else
                {
                    // Integer.MIN_VALUE marks a counter that was never stored.
                    ANTICHEAT_EVENTS_COUNT = Integer.MIN_VALUE;
                }
                // The time saved at the last suspend is compared with now. A negative difference
                // means the clock now reads earlier than when the app was last stopped. Each such
                // resume adds one to the counter, and the third one flags the device as a cheater
                // for good. For example, a stored time of 5000 and a current time of 4000 counts
                // as one event.
                if ((time != Long.MIN_VALUE) && YoxiStat.getCurrentUnixTime() - time < 0 ) {
                      ANTICHEAT_EVENTS_COUNT++;
                      if(ANTICHEAT_EVENTS_COUNT>=3)
                      {ANTICHEAT_IS_CHEATER = true;
                      data.put("ischeater",true);}
                      data.put("count",ANTICHEAT_EVENTS_COUNT);
                      IOHelper.saveData(context, ANTICHEAT_STORAGE, Long.valueOf(String.valueOf(data.get("time"))),  Integer.valueOf(String.valueOf(data.get("count"))), Boolean.valueOf(String.valueOf(data.get("ischeater"))) );
                      
                }
            }
            YoxiStat.valuesForDelayedMetrics.put(DV_RESUME_TIME, YoxiStat.getCurrentUnixTime());
            // The queue is reloaded from disk on every resume, which pairs with the save in
            // suspend.
            requestStorage.load(context, SHARE_REQUEST);
            long lastInGameMetricsDay = YoxiStat.valuesForDelayedMetrics.get(DV_INGAME_PAYMENT_DAY);
            // Days are whole days since the epoch, so this runs on the first resume of each new
            // day.
            if (lastInGameMetricsDay < YoxiStat.getCurrentUnixTimeDay())
            {
                cashFlowEvent();
            }

            if (CommonHelper.checkInternetConnection(context))
            {
                requestSender.start();
            }
        }
    }

    /**
     * Application suspended, must be called from main activity {@link android.app.Activity#onStop()} onStop()}.
     */
    public static void suspend()
    {
        // The sender is stopped before the queue is saved, so the saved queue reflects the state
        // once sending has stopped.
        requestSender.stop();
        gamesessionEvent();
        
        // The resume time is reset to 0 so that a second suspend without a resume sends no game
        // session. gamesessionEvent only reports when this value is greater than 0.
        YoxiStat.valuesForDelayedMetrics.put(DV_RESUME_TIME, 0L);
        requestStorage.save(context, SHARE_REQUEST);
        saveDelayedValues();
        
        Map<String, Object> data = IOHelper.loadData(context, ANTICHEAT_STORAGE);
        // The current time is stored here so that the next resume can tell whether the clock was
        // set back. The count and cheater flag are written back unchanged; a count that was never
        // stored is written as 0.
        IOHelper.saveData(context, ANTICHEAT_STORAGE, Long.valueOf(String.valueOf(YoxiStat.getCurrentUnixTime())), data.get("count") != null ? Integer.valueOf(String.valueOf(data.get("count"))) : 0, Boolean.valueOf(String.valueOf(data.get("ischeater"))) );
        RESUMED = false;
    }

    /**
     * APP_KEY access.
     * @return - APP_KEY
     */
    protected static int getAppKey()
    {
        return appKey;
    }

    /**
     * SECRET_KEY access.
     * @return - SECRET_KEY
     */
    protected static String getSecretKey()
    {
        return secretKey;
    }

    /**
     * SystemId access.
     * @return - SystemUIDD
     */
    protected static String getSystemUDID()
    {
        return systemUDID;
    }

    /**
     * Custom UDID access.
     * @return - Custom UDID
     */
    protected static String getCustomUDID()
    {
        return customUDID;
    }

    /**
     * MAC address access
     * @return - MacAddress
     */
    protected static String getMacAddress()
    {
        return macAddress;
    }

    /**
     * Generated UDID access
     * @return - Generated UDID
     */
    protected static String getGeneratedUDID()
    {
        return generatedUDID;
    }

    /**
     * CurrentLevel access
     * @return - CurrentLevel
     */
    protected static long getCurrentLevel()
    {
        return YoxiStat.valuesForDelayedMetrics.get(DV_CURRENT_LEVEL);
    }

    /**
     * On installation completed.
     * @param pSocial - social network name (preffered)
     */
    public static void onInstallationCompleated(String pSocial)
    {
        // A null network is sent as an empty string.
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_INSTALLATION, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), (pSocial == null ? "" : pSocial));
        requestSender.sendRequest(request, false);
    }

    /**
     * Level up.
     * @param level - new player level
     */
    public static void levelUp(long level)
    {
        // The level is stored first, so the request below and every later metric report the new
        // level.
        YoxiStat.valuesForDelayedMetrics.put(DV_CURRENT_LEVEL, level);
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_LEVELUP, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), Long.toString(YoxiStat.getCurrentLevel()));
        requestSender.sendRequest(request);
    }

    /**
     * Custom tutorial step.
     * @param step - tutorial step
     * @param totalSteps - total steps count
     * @param done - tutorial done
     * @param skip - tutorial skipped
     */
    public static void tutorial(long step, long totalSteps, boolean done, boolean skip)
    {
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_TUTORIAL, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), Long.toString(step), Long.toString(totalSteps), Boolean.toString(done), Boolean.toString(skip));
        requestSender.sendRequest(request);
    }

    /**
     * Real money payment
     * @param amount - in cents (0.1 USD = 10)
     * @param currency - USD, EUR etc
     * @param productID - product id
     * @param subjectAmount - subject amount in game
     * @param subjectName - subject name
     */
    public static void realPayment(long amount, String currency, String productID, long subjectAmount, String subjectName)
    {
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_REAL_PAYMENT, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), Long.toString(amount), currency, productID, Long.toString(subjectAmount), subjectName);
        requestSender.sendRequest(request);
    }
    /**
     * GooglewayReqest - sends a custom event as a JSON request.
     * Only action, value and level are put into the request.
     * @param category - event category param
     * @param action - event action param
     * @param label - event label param
     * @param value - event value param
     * @param level
    */
       public static void GooglewayReqest(String category,String action, String label,int value,int level)
    {
        // Only action, value and level go into the JSON. Value and level are written as quoted
        // strings, and category and label are not sent.
        String json ="{\"action\":\""+action +"\",\"value\":\""+value+"\",\"level\":\""+level+"\"}";
        // Before init there is no sender, so the event is only logged and then dropped.
        if(requestSender!=null)
        {
          requestSender.sendRequest(json);
        }
        else
        {
           Log.e("MC", "Sender is not valid!!");
        }

    }
    /**
     * Ingame flow income
     * @param currency - currency name (coins, gamemoney, credits etc)
     * @param amount - income amount, can be negative if currency was spent
     */
    public static void inFlowGameCurrency(String currency, long amount)
    {
        // Amounts are grouped by the current day number and by currency.
        Long key = YoxiStat.getCurrentUnixTimeDay();
        CustomLog.d(TAG, "in flow game money " + Long.toString(amount) + " " + currency + ", day"  + Long.toString(key));
        inFlowPayments.add(key, currency, amount);
    }

    /**
     * Ingame flow outcome
     * @param currency - currency name (coins, gamemoney, credits etc)
     * @param amount - outcome amount
     */
    public static void outFlowGameCurrency(String currency, long amount)
    {
        Long key = YoxiStat.getCurrentUnixTimeDay();
        CustomLog.d(TAG, "out flow game money " + Long.toString(amount) + " " + currency + ", day" + Long.toString(key));
        outFlowPayments.add(key, currency, amount);
    }

    /**
     * Connects player to social network
     * @param networkName - social network name (vk, fb, gplus etc)
     */
    public static void socialNetworkConnect(String networkName)
    {
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_SN_CONNECT, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), networkName);
        requestSender.sendRequest(request);
    }

    /**
     * Post post to social network
     * @param networkName - social network name (vk, fb, gplus etc)
     * @param reason - post reason (collection_charged, quest etc)
     */
    public static void socialNetworkPost(String networkName, String reason)
    {
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_SN_POST, YoxiStat.getCurrentUnixTime(), YoxiStat.getCurrentLevel(), networkName, reason);
        requestSender.sendRequest(request);
    }

    /**
     * Gamesession event
     */
    private static void gamesessionEvent()
    {
        long lastResumeTime = YoxiStat.valuesForDelayedMetrics.get(DV_RESUME_TIME);

        if (lastResumeTime > 0)
        {
            // Session length in seconds, for example a resume at 1000 and a suspend at 1600 give
            // 600. The event is stamped with the resume time, not the suspend time.
            long lastGameSessionLength = YoxiStat.getCurrentUnixTime() - lastResumeTime;
            String request = GIStatRequestBuilder.buildSignedRequest(METRIC_GAMESESSION, lastResumeTime, YoxiStat.getCurrentLevel(), Long.toString(lastGameSessionLength));
            requestStorage.add(request);
        }
    }

    /**
     * Device info
     */
    private static void deviceInfoEvent()
    {
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_DEVICE_INFO, YoxiStat.getCurrentUnixTime(),YoxiStat.getCurrentLevel(), Locale.getDefault().toString());
        // The report time is stored after the request is built. It is written to disk on the next
        // suspend.
        YoxiStat.valuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, YoxiStat.getCurrentUnixTime());
        requestSender.sendRequest(request);
    }

    /**
     * Cash flow event
     */
    private static void cashFlowEvent()
    {
        CustomLog.d(TAG, "cash flow event happend");
        long currentDay = YoxiStat.getCurrentUnixTimeDay();
        Set<Long> days = new HashSet<Long>();
        // Days from both flows are merged, so a day that has only income or only spending is still
        // reported.
        if (inFlowPayments.keySet() != null) {days.addAll(inFlowPayments.keySet());}
        if (outFlowPayments.keySet() != null) {days.addAll(outFlowPayments.keySet());}

        for (Long day : days) {
            // Only days before today are reported and removed. Today's totals keep adding up until
            // a later resume finds them in the past.
            if (day < currentDay)
            {
                CustomLog.d(TAG, "found record for day " + Long.toString(day) + ", current day " + Long.toString(currentDay));
                HashMap<String, Long> inMap = new HashMap<String, Long>();
                HashMap<String, Long> outMap = new HashMap<String, Long>();

                if (inFlowPayments.get(day) != null) {inMap.putAll(inFlowPayments.get(day));}
                if (outFlowPayments.get(day) != null) {outMap.putAll(outFlowPayments.get(day));}

                Set<String> currencies = new HashSet<String>();
                if (inMap.keySet() != null) {currencies.addAll(inMap.keySet());}
                if (outMap.keySet() != null) {currencies.addAll(outMap.keySet());}

                for (String currency : currencies) {
                    CustomLog.d(TAG, "found record for day " + Long.toString(day) + " and currency " + currency);
                    buildRequestForCashFlow(day, currency, inMap, outMap);
                 }
                // Both flows drop the day after its requests are built, so a day is reported at
                // most once.
                inFlowPayments.remove(day);
                outFlowPayments.remove(day);
            }
        }
        // The day is recorded so that cash flow is checked at most once a day. See the comparison
        // in resume.
        YoxiStat.valuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, YoxiStat.getCurrentUnixTimeDay());
    }

    /**
     * Creates ingame payment request.
     * @param day - day, unix time
     * @param currency - currency name
     * @param inMap - in flow
     * @param outMap - out flow
     */
    private static void buildRequestForCashFlow(Long day, String currency, HashMap<String, Long> inMap, HashMap<String, Long> outMap)
    {
        CustomLog.d(TAG, "begin build request for day " + Long.toString(day) + " for currency " + currency);
        long in = 0, out = 0;

        // A currency that appears in only one flow reports 0 for the other side.
        if (inMap.containsKey(currency))
        {
            in = inMap.get(currency);
        }
        if (outMap.containsKey(currency))
        {
            out = outMap.get(currency);
        }
        // The day number is turned back into a unix time to stamp the event.
        String request = GIStatRequestBuilder.buildSignedRequest(METRIC_GAME_PAYMENT, CommonHelper.unixTimeDayToUnixTime(day), YoxiStat.getCurrentLevel(), currency, Long.toString(in), Long.toString(out));
        requestSender.sendRequest(request);
    }

    public static int getUnsendedRequestCount()
    {
        // This needs init to have run, because the storage is created there.
        return YoxiStat.requestStorage.size();
    }

    public interface TimeDelegate
    {
        public long getCurrentUnixTime();
    }
    /**
     * With a null delegate the system clock from CommonHelper is used.
     */
    static TimeDelegate timeDelegate = null;
    public static void setTimeDelegate(TimeDelegate _timeDelegate)
    {
        CustomLog.d(TAG,  "setup custom time delegate");
        YoxiStat.timeDelegate = _timeDelegate;
    }


    /**
     * InFlow financial statistics
     */
    protected static GIStatInGameFlow inFlowPayments = new GIStatInGameFlow();

    /**
     * OutFlow financial statistics
     */
    protected static GIStatInGameFlow outFlowPayments = new GIStatInGameFlow();

}
