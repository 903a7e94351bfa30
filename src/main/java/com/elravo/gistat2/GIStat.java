package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.CommonHelper;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GIStat {
	
	static final String TAG							= GIStat.class.getSimpleName();
	static final int SDK_VERSION   					= 101;
	
	public static final String SN_FACEBOOK 			= "fb";
	public static final String SN_TWITTER			= "twitter";
	public static final String SN_VK				= "vk";
	public static final String SN_GPLUS				= "gplus";
	
	public static final String SN_REASON_OTHER 				= "other";
	public static final String SN_REASON_LEVELUP 			= "levelup";
	public static final String SN_REASON_BUILDING_NEW 		= "bldnew";
	public static final String SN_REASON_BUILDING_UPGRADE	= "bldupg";
	public static final String SN_REASON_COLLECTION_CHARGED = "colch";
	public static final String SN_REASON_QUEST 				= "quest";
	public static final String SN_REASON_ACHIEVEMENT_DONE 	= "ad";
	public static final String SN_REASON_START_PLAYING		= "playing";
	public static final String SN_REASON_HELP_REQUEST 		= "help";
	public static final String SN_REASON_REFERRAL_CODE_SHARED 		= "rcs";
	public static final String SN_REASON_SCREENSHOT 		= "ss";
	
	static final String METRIC_GAMESESSION					= "gs";
	static final String METRIC_DEVICE_INFO					= "di";
	static final String METRIC_LEVELUP						= "lu";
	static final String METRIC_SN_CONNECT					= "sc";
	static final String METRIC_SN_POST						= "sp";
	static final String METRIC_GAME_PAYMENT					= "gp";
	static final String METRIC_INSTALLATION					= "is";
	static final String METRIC_REAL_PAYMENT					= "rp";
	static final String METRIC_TUTORIAL						= "tu";
	
	static final long MAX_REQUEST_LIMIT 					= 500;
	static final long SEC_PER_DAY 							= 86400;
	static final long TIMEOUT_DEVICE_INFO 					= 14 * SEC_PER_DAY; 
	
	/**
	 * The SDK version is part of each storage name, so changing SDK_VERSION makes the code read
	 * and write a fresh set of files and ignore the old ones.
	 */
	static final String SHARE_REQUEST 						= "GIStatRequestStorage" + SDK_VERSION;
	static final String SHARE_DELAYED 						= "GIStatDelayedStorage" + SDK_VERSION;
	static final String SHARE_FLOW_IN 						= "GIStatInFlowStorage" + SDK_VERSION;
	static final String SHARE_FLOW_OUT 						= "GIStatOutFlowStorage" + SDK_VERSION;
	
	// lets save time for different metrics
	private static final String DV_CURRENT_LEVEL 		= "current_level";
	private static final String DV_RESUME_TIME			= "resume_time";
	private static final String DV_DEVICE_INFO_TIME		= "device_info_time";
	private static final String DV_INGAME_PAYMENT_DAY	= "ingame_payment_day";
	
	//storage for anticheat subsystem
	static final String ANTICHEAT_STORAGE					= "storage_anticheat";
	static final String ANTICHEAT_PREFERENCES_NAME			= "gistat_preferences";
	static final String DEFAULT_SERVER_URL 					= " http://stats.example/stats.html";
	static String SERVER_URL 								= DEFAULT_SERVER_URL;
	static int ANTICHEAT_EVENTS_COUNT						= 0;
	static boolean ANTICHEAT_IS_CHEATER						= false;
	
	private static boolean RESUMED							= false;
	
	private static Context context 							= null;
	protected static int appKey 							= -1;
	protected static String secretKey 						= "";
	private static String systemUDID;
	private static String customUDID;
	private static String generatedUDID;
	private static String macAddress;
	protected static HashMap<String, Long> valuesForDelayedMetrics	= new HashMap<String, Long>();
	protected static GIStatInGameFlow inFlowPayments		= new GIStatInGameFlow();
	protected static GIStatInGameFlow outFlowPayments		= new GIStatInGameFlow();
	
	private static GIStatRequestStorage requestStorage 		= null;
	private static GIStatRequestSender requestSender 		= null;
	
	public static interface TimeDelegate {
		public long getCurrentUnixTime();
	}
	
	/**
	 * When this is null, time comes from CommonHelper. Every timestamp, day number and anticheat
	 * check uses this one source.
	 */
	static TimeDelegate timeDelegate						= null;
	
	/**
	 * Method that need for init statistics
	 * @param _context - context of application
	 * @param _appKey - app index
	 * @param _secretKey - secret key for your application
	 * @param serverURL - server url for statistics
	 */
	public static void init(Context _context, int _appKey, String _secretKey, String serverURL) {
		SERVER_URL = serverURL;
		init(_context, _appKey, _secretKey);
	}

	/*
	 * Method that need for init statistics
	 * @param _context - context of application
	 * @param _appKey - app index
	 * @param _secretKey - secret key for your application
	 */	
	public static void init(Context _context, int _appKey, String _secretKey) {
		try {
			
			// initialize all important values
			context = _context;
			appKey = _appKey;
			secretKey = _secretKey;
			
			systemUDID = UDIDHelper.getSystemUDID(context);
			customUDID = UDIDHelper.getCustomUDID(context);
			generatedUDID = UDIDHelper.getGeneratedUDID(context);
			macAddress = UDIDHelper.getMac(context);
			
			// load save objects
			initDelayedValues();
			loadDelayedValues();
			saveDelayedValues();
			
			// create or load request storage and sender;
			requestStorage = new GIStatRequestStorage(MAX_REQUEST_LIMIT);
			requestStorage.load(context, SHARE_REQUEST);
			requestSender = new GIStatRequestSender(SERVER_URL, requestStorage);
			
			// lets check timeouts and send request if it necessary
			long lastDeviceInfoTime = valuesForDelayedMetrics.get(DV_DEVICE_INFO_TIME);
			
			// check if device info is beyond TIMEOUT_DEVICE_INFO(1 time of that metric in 2 weeks) if it true -> we need to add device info to request storage
			if (getCurrentUnixTime() - lastDeviceInfoTime  > TIMEOUT_DEVICE_INFO) {
				deviceInfoEvent();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// initialization default delayed values
	protected static void initDelayedValues() {
		valuesForDelayedMetrics.put(DV_CURRENT_LEVEL, Long.valueOf(1));
		valuesForDelayedMetrics.put(DV_RESUME_TIME, Long.valueOf(0));
		valuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, Long.valueOf(0));
		valuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, Long.valueOf(0));
	}
	
	protected static void saveDelayedValues() {
		try {
			IOHelper.saveObjectToFile(context, valuesForDelayedMetrics, SHARE_DELAYED, Context.MODE_PRIVATE);
			IOHelper.saveObjectToFile(context, inFlowPayments, SHARE_FLOW_IN, Context.MODE_PRIVATE);
			IOHelper.saveObjectToFile(context, outFlowPayments, SHARE_FLOW_OUT, Context.MODE_PRIVATE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	protected static void loadDelayedValues() {
		try {
			valuesForDelayedMetrics = (HashMap<String, Long>)IOHelper.loadObjectFromFile(context, SHARE_DELAYED);
			inFlowPayments = (GIStatInGameFlow)IOHelper.loadObjectFromFile(context, SHARE_FLOW_IN);
			outFlowPayments = (GIStatInGameFlow)IOHelper.loadObjectFromFile(context, SHARE_FLOW_OUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  Method that need to call in every resume application callback
	 */
	public static void resume() {
		try {

			if(!GIStat.RESUMED) {
				GIStat.RESUMED = true;
				
				Map<String,Object> obj = IOHelper.loadData(context, ANTICHEAT_STORAGE);
				
				// The cheater flag is sticky. Once it is true, the clock checks below are skipped
				// on later resumes.
				ANTICHEAT_IS_CHEATER = (obj.get("ischeater") != null ? Boolean.valueOf(String.valueOf(obj.get("ischeater"))) : false);

				if(!ANTICHEAT_IS_CHEATER) {
					// MIN_VALUE stands for "no time saved yet" (for example, no suspend has
					// happened), and it turns off the clock check.
					Long time = (obj.get("time") != null ? 
							Long.valueOf(String.valueOf(obj.get("time"))) : 
								Long.MIN_VALUE);
					ANTICHEAT_EVENTS_COUNT = (obj.get("count") != null ? 
							Integer.valueOf(String.valueOf(obj.get("count"))) : 
								Integer.MIN_VALUE);
				
					// a clock that went back since the last suspend counts as a suspicious event
					if(time != Long.MIN_VALUE) {
						// A current time earlier than the time saved at the last suspend means the
						// clock moved back. The third such event marks the device as a cheater.
						if((getCurrentUnixTime() - time) < 0) {
							ANTICHEAT_EVENTS_COUNT++;
							
							if(ANTICHEAT_EVENTS_COUNT >= 3) {
								ANTICHEAT_IS_CHEATER = true;
								obj.put("ischeater", true);
							}
							
							obj.put("count", ANTICHEAT_EVENTS_COUNT);
							
							IOHelper.saveData(context, ANTICHEAT_STORAGE, 
											   Long.valueOf(String.valueOf(obj.get("time"))), 
											   Integer.valueOf(String.valueOf(obj.get("count"))), 
											   Boolean.valueOf(String.valueOf(obj.get("ischeater"))));
						}
					}
				}
				
				// The resume time starts the session that gamesessionEvent measures on suspend.
				valuesForDelayedMetrics.put(DV_RESUME_TIME, Long.valueOf(getCurrentUnixTime()));
				// The queue is reloaded from disk because suspend saved it there.
				requestStorage.load(context, SHARE_REQUEST);
				
				// lets send cash flow metric 
				long lastInGameMetricsDay = valuesForDelayedMetrics.get(DV_INGAME_PAYMENT_DAY);
				
				if (lastInGameMetricsDay < getCurrentUnixTimeDay()) {
					cashFlowEvent();
				}
				
				// The sender only starts with a connection. Queued requests otherwise stay stored
				// until a later resume.
				if (CommonHelper.checkInternetConnection(context)) {
					requestSender.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  Method that need to call in every suspend application callback
	 */
	public static void suspend() {
		try {
			requestSender.stop();
			gamesessionEvent();
			valuesForDelayedMetrics.put(DV_RESUME_TIME, 0L);
			requestStorage.save(context,SHARE_REQUEST);
			saveDelayedValues();
			Map<String,Object> data = IOHelper.loadData(context, ANTICHEAT_STORAGE);
			// The time saved here is what the next resume compares against to detect a clock that
			// went back. A count that was never stored is saved as 0.
			IOHelper.saveData(context, ANTICHEAT_STORAGE, Long.valueOf(String.valueOf(getCurrentUnixTime())), data.get("count") != null ? Integer.valueOf(String.valueOf(data.get("count"))) : 0, Boolean.valueOf(String.valueOf(data.get("ischeater"))));
			GIStat.RESUMED = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Return static parameters from storage 
	 */
	
	protected static int getAppKey() {
		return appKey;
	}
	
	protected static String getSecretKey() {
		return secretKey;
	}
	
	protected static String getSystemUDID() {
		return systemUDID;
	}
	
	protected static String getCustomUDID() {
		return customUDID;
	}
	
	protected static String getMacAddress() {
		return macAddress;
	}
	
	protected static String getGeneratedUDID() {
		return generatedUDID;
	}
	
	protected static long getCurrentLevel() {
		return valuesForDelayedMetrics.get(DV_CURRENT_LEVEL);
	}
	
	/**
	 * Method which need to call after new installation
	 * @param pSocial - sn type
	 */
	public static void onInstallationCompleated(String pSocial) {
		String request = GIStatRequestBuilder.buildSignedRequest(METRIC_INSTALLATION, getCurrentUnixTime(), getCurrentLevel(), pSocial == null ? "" : pSocial);
		requestSender.sendRequest(request, false);
	}
	
	/**
	 * Method which need to call after new level reached
	 * @param level - current level
	 */
	public static void levelUp(long level) {
		try {
			valuesForDelayedMetrics.put(DV_CURRENT_LEVEL, level);
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_LEVELUP, getCurrentUnixTime(), getCurrentLevel(), Long.toString(getCurrentLevel()));
			requestSender.sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method which need to get tutorial progress
	 * @param step - current step
	 * @param totalSteps - total steps number
	 * @param done - if this flag true - tutorial is done
	 * @param skip - if this flag true - tutorial was skipped
	 */
	public static void tutorial(long step, long totalSteps, boolean done, boolean skip) { 
		 
		try {
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_TUTORIAL, getCurrentUnixTime(), getCurrentLevel(),  
					Long.toString(step), Long.toString(totalSteps), Boolean.toString(done), Boolean.toString(skip)
			);
			requestSender.sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
	}
	
	/**
	 * Method which need to track payments in real money
	 * @param amount - amount of payment
	 * @param currency - current currency
	 */
	public static void realPayment(long amount, String currency, String productID, long subjectAmount, String subjectName) {
		try {
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_REAL_PAYMENT, getCurrentUnixTime(), getCurrentLevel(),
					Long.toString(amount), currency, productID, Long.toString(subjectAmount), subjectName
			);
			requestSender.sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method track each income in game currency
	 * @param currency - name of currency
	 * @param amount - amount of currency
	 */
	public static void inFlowGameCurrency(String currency, long amount) {
		try {
			Long day = getCurrentUnixTimeDay();
			CustomLog.d(TAG, "in flow game money " + amount + " " + currency + ", day" + day);
			inFlowPayments.add(day, currency, amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method track each lost in game currency
	 * @param currency - name of currency
	 * @param amount - amount of currency
	 */
	public static void outFlowGameCurrency(String currency, long amount) {
		try {
			Long day = getCurrentUnixTimeDay();
			CustomLog.d(TAG, "out flow game money " + amount + " " + currency + ", day" + day);
			outFlowPayments.add(day, currency, amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method that need to track each conntect with some of social network
	 * @param networkName - name of social network
	 */
	public static void socialNetworkConnect(String networkName) {
		try {
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_SN_CONNECT, getCurrentUnixTime(), getCurrentLevel(), networkName);
			requestSender.sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method that need to track each post on some social network
	 * @param networkName - name of social network
	 * @param reason - reason of post
	 */
	public static void socialNetworkPost(String networkName, String reason) {
		try {
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_SN_POST, getCurrentUnixTime(), getCurrentLevel(), networkName, reason);
			requestSender.sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method for send 'game session' metric. 
	 */
	private static void gamesessionEvent() {
		long lastResumeTime = valuesForDelayedMetrics.get(DV_RESUME_TIME);
		if (lastResumeTime > 0) {
			long lastGameSessionLength = getCurrentUnixTime() - lastResumeTime;
			String request = GIStatRequestBuilder.buildSignedRequest(METRIC_GAMESESSION, lastResumeTime, getCurrentLevel(), Long.toString(lastGameSessionLength));
			if (requestStorage.add(request)) {
				CustomLog.d(TAG, "game session request added");
			} 
		}
	}
	
	/**
	 * Method for send 'device info' metric.
	 */
	private static void deviceInfoEvent() {
		String request = GIStatRequestBuilder.buildSignedRequest(METRIC_DEVICE_INFO, getCurrentUnixTime(), getCurrentLevel(), Locale.getDefault().toString());
		valuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, getCurrentUnixTime());
		requestSender.sendRequest(request);
	}
	
	/**
	 * Only days strictly before today are reported, because today's totals may still grow. Each
	 * day gets one request per currency found in either the in or out flow. The day is removed
	 * once its requests have been issued.
	 */
	private static void cashFlowEvent() {
		CustomLog.d(TAG, "cash flow event happend");
		long currentDay = getCurrentUnixTimeDay();

		Set<Long> days = new HashSet<Long>();

		if (inFlowPayments.keySet() != null) days.addAll(inFlowPayments.keySet());
		if (outFlowPayments.keySet() != null) days.addAll(outFlowPayments.keySet());

		for (Long day : days) {
			if (day < currentDay) {
				CustomLog.d(TAG, "found record for day " + day + ", current day " + currentDay);
				// The maps are copies, so removing the day below does not affect the maps passed
				// to buildRequestForCashFlow.
				HashMap<String, Long> inMap = new HashMap<String, Long>();
				HashMap<String, Long> outMap = new HashMap<String, Long>();
				if (inFlowPayments.get(day) != null) {
					inMap.putAll(inFlowPayments.get(day));
				}
				if (outFlowPayments.get(day) != null) {
					outMap.putAll(outFlowPayments.get(day));
				}
				Set<String> currencies = new HashSet<String>();
				if (inMap.keySet() != null) currencies.addAll(inMap.keySet());
				if (outMap.keySet() != null) currencies.addAll(outMap.keySet());

				for (String currency : currencies) {
					CustomLog.d(TAG, "found record for day " + day + " and currency " + currency);
					buildRequestForCashFlow(day, currency, inMap, outMap);
				}
				inFlowPayments.remove(day);
				outFlowPayments.remove(day);
			}
		}

		valuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, getCurrentUnixTimeDay());
	}
	
	private static void buildRequestForCashFlow(Long day, String currency, HashMap<String, Long> inMap, HashMap<String, Long> outMap) {
		CustomLog.d(TAG, "begin build request for day " + day + " for currency " + currency);
		// A currency that appears on only one side is reported with 0 for the other.
		long in = 0, out = 0;

		if (inMap.containsKey(currency)) in = inMap.get(currency);
		if (outMap.containsKey(currency)) out = outMap.get(currency);

		String request = GIStatRequestBuilder.buildSignedRequest(
			METRIC_GAME_PAYMENT,
			CommonHelper.unixTimeDayToUnixTime(day),
			getCurrentLevel(),
			currency,
			Long.toString(in),
			Long.toString(out)
		);
		requestSender.sendRequest(request);
	}
	
	/*
	 * Returm count of unsended requests in storage 
	 */
	public static int getUnsendedRequestCount() {
		return requestStorage.size();
	}
	

	/**
	 * Setup custom delegate of time
	 * @param _timeDelegate - source of current unix time
	 */
	public static void setTimeDelegate(TimeDelegate _timeDelegate) {
		CustomLog.d(TAG, "setup custom time delegate");
		timeDelegate = _timeDelegate;
	}
	
	private static long getCurrentUnixTime() {
		return (timeDelegate != null) ? timeDelegate.getCurrentUnixTime() : CommonHelper.getCurrentUnixTime();
	}
	
	private static long getCurrentUnixTimeDay() {
		// Integer division truncates. For example, 100000 seconds is day 1.
		return getCurrentUnixTime() / SEC_PER_DAY;
	}
	
}
