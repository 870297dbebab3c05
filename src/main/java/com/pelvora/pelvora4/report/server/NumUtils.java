/*
 * Two helpers pass parsing and IP formatting on to Utils. currencyToStr spells the whole part of
 * an amount in English by three-digit groups, using hundreds for each group.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.structures.Utils;

/**
 * Number helpers of the reports: parsing, IP addresses and amounts in words.
 */
public class NumUtils {
	private static final String[] ONES = { "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
			"twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
	private static final String[] GROUPS = { "", " thousand", " million", " billion", " trillion", " quadrillion" };

	public static int safeParseInt(String value, int def) {
		return Utils.safeParseInt(value, def);
	}

	public static String longToIp(long ip) {
		return Utils.longToString(ip);
	}

	/** The amount in words with the cents as a fraction, e.g. 1180.5 gives "One thousand one hundred eighty and 50/100". */
	public static String currencyToStr(double amount) {
		// The sign is dropped here and added back as "minus". For example, -3.07 gives 307 cents.
		long cents = Math.round(Math.abs(amount) * 100);
		String words = "";
		// Groups go from low to high, each prepended, and all-zero groups are skipped. For
		// example, 1180 gives "one hundred eighty" at g=0, then "one thousand" at g=1.
		for (long whole = cents / 100, g = 0; whole > 0; g++, whole /= 1000) {
			int n = (int) (whole % 1000);
			if (n > 0) words = hundreds(n) + GROUPS[(int) g] + (words.length() > 0 ? " " + words : "");
		}
		// A whole part of 0 reads "zero", so 0.5 gives "Zero and 50/100".
		words = (amount < 0 ? "minus " : "") + (words.length() > 0 ? words : "zero");
		return Character.toUpperCase(words.charAt(0)) + words.substring(1) + String.format(" and %02d/100", cents % 100);
	}

	private static String hundreds(int n) {
		String h = n >= 100 ? ONES[n / 100] + " hundred" : "";
		n %= 100;
		// Below 20 the word comes from ONES, above it is tens plus a hyphenated unit. For example,
		// 45 gives "forty-five" and 40 gives "forty".
		String t = n < 20 ? ONES[n] : TENS[n / 10] + (n % 10 > 0 ? "-" + ONES[n % 10] : "");
		// The space is added only when both parts exist. So 100 gives "one hundred", and 7 gives
		// "seven".
		return h.length() > 0 && t.length() > 0 ? h + " " + t : h + t;
	}
}
