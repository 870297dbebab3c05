/*
 * Static table mapping a RADIUS attribute name plus a value name to its numeric code for three
 * attributes; init must run before lookup.
 */
package com.pelvora.pelvora4.types;

import java.util.HashMap;

public class RadiusDictionary {
	private static HashMap<String, HashMap<String, Integer>> dictionary;
	
	/**
	 * Метод инициализирует RADIUS-словарь
	 */
	public static void init() {
		// Replaces the whole map, so calling init again resets it.
		dictionary = new HashMap<String, HashMap<String, Integer>>();
		HashMap<String, Integer> t;
		t = new HashMap<String, Integer>();
		t.put("Start", 1); t.put("Stop", 2); t.put("Interim-Update", 3);
		dictionary.put("Acct-Status-Type", t);
		t = new HashMap<String, Integer>();
		t.put("Framed-User", 2); t.put("Outbound-User", 5);
		dictionary.put("Service-Type", t);
		t = new HashMap<String, Integer>();
		t.put("Virtual", 5); t.put("Ethernet", 15); t.put("Wireless-802.11", 19);
		dictionary.put("NAS-Port-Type", t);
	}
	
	/**
	 * По имени атрибута возвращает код значения согласно RADIUS-словарю
	 */
	public static int lookup(String key, String value) {
		// Returns 0 for an unknown attribute or value, e.g. ("Service-Type", "Framed-User") gives
		// 2 and ("Service-Type", "Login-User") gives 0. Before init the dictionary is null and the
		// get call throws.
		int ret = 0;
		HashMap<String, Integer> t = dictionary.get(key);
		if (t != null) {
			Integer i = t.get(value);
			if (i != null) {
				ret = i;
			}
		}
		return ret;
	}
}
