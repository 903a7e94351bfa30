package com.elravo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A stats request's query, checked against the rule of GIStatRequestBuilder. */
public class SignedQuery {

	public final Map<String, String> params = new HashMap<String, String>();

	/** Reads "?k=v&...&s=signature", alone or followed by other text. */
	public SignedQuery(String text) {
		// Cuts at the first space or comma, so "GET /x?a=b HTTP/1.1" yields "a=b". With no '?',
		// indexOf gives -1 and the whole text is read.
		String query = text.substring(text.indexOf('?') + 1).split("[ ,]")[0];
		for (String pair : query.split("&")) {
			// Limit 2 keeps any '=' inside a value; every pair must contain one '='.
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
	}

	/**
	 * Asserts that s is the MD5 of the other pairs in case-insensitive key order followed by the
	 * secret, and the metric, the level and exactly the values p0, p1, ...
	 */
	public SignedQuery assertMetric(String secret, String metric, String level, String... values) throws Exception {
		TreeMap<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		sorted.putAll(params);
		sorted.remove("s");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet())
			signed.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		assertEquals("signature", GameServers.md5(signed + secret), params.get("s"));
		assertEquals(metric, params.get("m"));
		assertEquals(level, params.get("l"));
		for (int i = 0; i < values.length; i++)
			assertEquals("p" + i, values[i], params.get("p" + i));
		// No value beyond the last expected one may be present.
		assertFalse(params.containsKey("p" + values.length));
		return this;
	}
}
