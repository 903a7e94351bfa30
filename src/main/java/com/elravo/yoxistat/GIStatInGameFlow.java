/*
 * Keeps a running total per day and per currency, as a map from day to a map from currency to
 * summed amount.
 */
package com.elravo.yoxistat;

import java.util.HashMap;

public class GIStatInGameFlow extends HashMap<Long, HashMap<String, Long>>{
	
	private static final long serialVersionUID = -6573787967254826846L;

	/**
	 * Adds amount to the total for this day and currency, creating the inner map on first use; for
	 * example, add(1, "gold", 5) twice leaves 10 under day 1, "gold".
	 */
	void add(Long day, String currency, Long amount){
		if(containsKey(day)){
			HashMap<String, Long> map = get(day);
			long was = 0;
			if(map.containsKey(currency)){
				was += map.get(currency);
			}
			map.put(currency, was + amount);
		}else{
			HashMap<String, Long> map = new HashMap<String, Long>();
			map.put(currency, amount);
			put(day, map);
		}
	}

}
