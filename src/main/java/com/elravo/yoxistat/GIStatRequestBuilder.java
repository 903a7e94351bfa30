/*
 * Builds signed query strings for tracking requests. The first overload collects the app key,
 * device identifiers, MAC address, level, time, metric, an optional cheater flag and the
 * positional params into one map, then passes it to the second overload. The second overload
 * hashes every pair in case-insensitive key order, followed by the secret, with
 * CommonHelper.getMD5. It then writes the same pairs as a query string starting with '?' and puts
 * the hash last under key "s".
 */
package com.elravo.yoxistat;

import com.elravo.helpers.CommonHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class GIStatRequestBuilder {

    static final String PARAM_APPKEY             = "ak";

    /**
     * Positional params are keyed by this prefix plus their index: p0, p1 and so on.
     */
    static final String PARAM_PARAM_PREFIX       = "p";

    static final String PARAM_SIGNATURE          = "s";

    static final String PARAM_MAC_ADDRESS        = "mac";

    static final String PARAM_SYSTEM_UDID        = "su";

    static final String PARAM_CUSTOM_UDID        = "cu";

    static final String PARAM_GENERATED_UDID     = "gu";

    static final String PARAM_LEVEL              = "l";

    static final String PARAM_TIME               = "t";

    static final String PARAM_METRIC             = "m";

    static final String PARAM_APPSECRET          = "as";

    static final String PARAM_CHEATER            = "ch";

    /**
     * Метод для создания tracking запроса, на основе всех доступных данных
     *
     * @param metric - название запроса
     * @param time - время выполнения запроса
     * @param level - текущий уровень игрока
     * @param params - список параметров
     * @return - строка-запрос
     */
    public static String buildSignedRequest(String metric, long time, long level, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAM_APPKEY, Integer.toString(YoxiStat.getAppKey()));
        map.put(PARAM_SYSTEM_UDID, YoxiStat.getSystemUDID());
        map.put(PARAM_CUSTOM_UDID, YoxiStat.getCustomUDID());
        map.put(PARAM_GENERATED_UDID, YoxiStat.getGeneratedUDID());

        map.put(PARAM_MAC_ADDRESS, YoxiStat.getMacAddress());
        map.put(PARAM_LEVEL, Long.toString(level));
        map.put(PARAM_TIME, Long.toString(time));
        map.put(PARAM_METRIC, metric);

        // The cheater key is added only when the flag is set, so it is signed only in that case.
        if(YoxiStat.ANTICHEAT_IS_CHEATER){
            map.put(PARAM_CHEATER, "true");
        }

        int l = params.length;
        for (int i = 0; i < l; i++) {
            // For example, params ("a", "b") add p0=a and p1=b next to the fixed keys.
            map.put(PARAM_PARAM_PREFIX.concat(Integer.toString(i)), params[i]);
        }
        return buildSignedRequest(map, Integer.toString(YoxiStat.getAppKey()), YoxiStat.getSecretKey());
    }

    /**
     * Метод создания подписанного запроса.
     * @param params - параметры.
     * @param appKey - ключ приложения
     * @param appSecret - скрктный ключ приложения
     * @return - cгенерированный запрос
     */
    public static String buildSignedRequest(Map<String, String> params, String appKey, String appSecret) {
        StringBuffer sb = new StringBuffer();
        // A case-insensitive sorted copy gives the signature a fixed key order that does not
        // depend on HashMap iteration.
        TreeMap<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(params);
        Set<String> iter = copy.keySet();
        for (String it : iter) {
            // Pairs are joined with no separator between them; for example, {m=x, t=5} with secret
            // S hashes the string "m=xt=5S". The one-argument URLEncoder.encode uses the platform
            // default charset.
            sb.append(URLEncoder.encode(it));
            sb.append("=");
            sb.append(URLEncoder.encode(copy.get(it)));
        }
        // The secret goes only into the hashed string and never into the returned query.
        sb.append(appSecret);

        // Generate signature
        String signature = CommonHelper.getMD5(sb.toString());

        // Build request
        sb = new StringBuffer();
        sb.append('?');
        // The query follows params' own iteration order, not the sorted order used for the
        // signature.
        Iterator<Entry<String, String>> i = params.entrySet().iterator();
        while (i.hasNext()) {
            Entry<String, String> e = i.next();
            sb.append(URLEncoder.encode(e.getKey()));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue()));
            // Each pair ends with '&', so the signature follows the last pair directly, as in
            // "?m=x&t=5&s=<hash>".
            sb.append('&');
        }
        sb.append(PARAM_SIGNATURE);
        sb.append('=');
        sb.append(signature);
        return sb.toString();
    }
}
