/*
 * Keeps in-game currency totals by day number and then currency name, adding each new amount to
 * that day's running total for the currency.
 */
package com.elravo.gistat2;

import java.util.HashMap;

public class GIStatInGameFlow extends HashMap<Long, HashMap<String, Long>> {
	private static final long serialVersionUID = -6573787967254826846L;

	void add(Long day, String currencyName, Long amount) {

		if (this.containsKey(day)) {
			HashMap<String, Long> item = this.get(day);

			// A currency not yet seen that day starts from zero, so adding 5 gold twice on one day
			// stores 10.
			long itemAmount = 0;
			if (item.containsKey(currencyName)) itemAmount += item.get(currencyName).longValue();

			item.put(currencyName, itemAmount + amount);
		}
		else
		{
			HashMap<String, Long> item = new HashMap<String, Long>();
			item.put(currencyName, amount);
			this.put(day, item);
		}
	}
}
