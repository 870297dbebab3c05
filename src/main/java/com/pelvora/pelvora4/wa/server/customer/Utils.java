/*
 * Static helpers for the customer pages: dotted IPv4 text from a packed long, medium date-time
 * text, rounding, and the client address with IPv6 loopback mapped to 127.0.0.1.
 */
package com.pelvora.pelvora4.wa.server.customer;

import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class Utils {

	static DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	public static String longToIp(long ip) {
		// Bytes are taken from high to low, so 3232235777 gives 192.168.1.1.
		return new StringBuilder().append((ip >> 24) & 0xff).append(".").append((ip >> 16) & 0xff).append(".")
				.append((ip >> 8) & 0xff).append(".").append(ip & 0xff).toString();
	}

	public static String formatDate(long date) {
		return format.format(new Date(date));
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	/**
	 * A positive decimal rounds to that many places and a negative one to tens, hundreds and so
	 * on: (1234.5678, 2) gives 1234.57, and (1234, -2) gives 1200.
	 */
	public static double round(double value, int decimal) {
		long d = 1;
		int c = (decimal < 0) ? -decimal : decimal;
		for (int i = 0; i < c; i++)
			d *= 10;
		if (decimal >= 0)
			return (double) Math.round(value * d) / d;
		else
			return Math.round(value / d) * d;
	}
	
	public static String safeGetRemoteAddr(HttpServletRequest req) {
		// This value is returned if getRemoteAddr throws.
		String addr = "0.0.0.0";
		try {
			addr = req.getRemoteAddr();
			if ("0:0:0:0:0:0:0:1".equals(addr)) {
				addr = "127.0.0.1";
			}
		} catch (Exception e) {}
		return addr;
	}
	
}
