/*
 * Turns a metric and its values into a signed query string for the stats server. The first
 * buildSignedRequest puts the app key, device identifiers, level, time, metric, an optional
 * cheater flag and numbered extra values into one map. It then passes that map to the second
 * method, which hashes the sorted pairs together with the secret key and adds the hash as the
 * final parameter.
 */
package com.elravo.gistat2;

import com.elravo.helpers.CommonHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GIStatRequestBuilder {

	static final String PARAM_APPKEY 					= "ak";
	static final String PARAM_APPSECRET 				= "as";
	static final String PARAM_SYSTEM_UDID 				= "su";
	static final String PARAM_CUSTOM_UDID 				= "cu";
	static final String PARAM_MAC_ADDRESS 				= "mac";
	static final String PARAM_GENERATED_UDID			= "gu";
	static final String PARAM_LEVEL 					= "l";
	static final String PARAM_SIGNATURE 				= "s";
	static final String PARAM_TIME						= "t";
	static final String PARAM_METRIC 					= "m";
	static final String PARAM_CHEATER					= "ch";
	
	static final String PARAM_PARAM_PREFIX 				= "p";
	
	public static String buildSignedRequest(String metric, long time, long level, String... params) {
		Map<String, String> keyValueParameters = new HashMap<String, String>();
		
		keyValueParameters.put(PARAM_APPKEY, Integer.toString(GIStat.getAppKey()));
		
		keyValueParameters.put(PARAM_SYSTEM_UDID, GIStat.getSystemUDID());
		keyValueParameters.put(PARAM_CUSTOM_UDID, GIStat.getCustomUDID());
		keyValueParameters.put(PARAM_GENERATED_UDID, GIStat.getGeneratedUDID());
		keyValueParameters.put(PARAM_MAC_ADDRESS, GIStat.getMacAddress());
		
		keyValueParameters.put(PARAM_LEVEL, Long.toString(level));
		keyValueParameters.put(PARAM_TIME, Long.toString(time));
		
		keyValueParameters.put(PARAM_METRIC, metric);
		
		// The ch key is added only when the anticheat flag is set, so other requests have no ch
		// key at all.
		if(GIStat.ANTICHEAT_IS_CHEATER) {
			keyValueParameters.put(PARAM_CHEATER, "true");
		}
		
		// Extra values are named p0, p1 and so on, in argument order; tutorial(3, 10, false,
		// false) gives p0=3, p1=10, p2=false, p3=false.
		int i = 0;
		
		for (String param : params) {
			keyValueParameters.put(PARAM_PARAM_PREFIX + Integer.toString(i), param);
			i++;
		}
		
		return buildSignedRequest(keyValueParameters, Integer.toString(GIStat.getAppKey()), GIStat.getSecretKey());
	}
	
	public static String buildSignedRequest(Map<String, String> keyValueParameters, String appKey, String secretKey) {
		// For signing request we need  parameters that are sorted 
		// and we assume that parameters in keyValueParameters are not sorted
		TreeMap<String, String> sortedParameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// The ordering ignores case, so two keys that differ only in letter case would share one
		// entry in this sorted copy.
		sortedParameters.putAll(keyValueParameters);
		StringBuffer parametersHash = new StringBuffer();
		
		// Here the magic of hashing parameters  
		for(String key : sortedParameters.keySet()) {
			// Pairs are joined with no separator and the secret key is added last; for ak=7 and
			// m=lu the hashed text is ak=7m=lu followed by the secret.
			parametersHash.append(URLEncoder.encode(key));
			parametersHash.append("=");
			parametersHash.append(URLEncoder.encode(sortedParameters.get(key)));
		}
		
		parametersHash.append(secretKey);
		String signature = CommonHelper.getMD5(parametersHash.toString());
		
		// Here we building string for sending in request
		StringBuffer queryParameters = new StringBuffer();
		queryParameters.append('?');
		
		// The query follows the unsorted map's own iteration order, which can differ from the
		// order that was signed; the secret key itself never appears in the query.
		for(Map.Entry<String, String> e : keyValueParameters.entrySet()) {
			queryParameters.append(URLEncoder.encode(e.getKey()));
			queryParameters.append('=');
			queryParameters.append(URLEncoder.encode(e.getValue()));
			queryParameters.append('&');
		}
		
		// The signature always comes last, after the & that closes the final pair.
		queryParameters.append(GIStatRequestBuilder.PARAM_SIGNATURE);
		queryParameters.append('=');
		queryParameters.append(signature);
		
		return queryParameters.toString();
	}
	
	
}
