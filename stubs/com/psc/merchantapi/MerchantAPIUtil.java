// Stand-in for the unavailable paysafecard merchant API library (com.psc.merchantapi): no paysafecard service is reached, so no disposition is created and nothing is paid.
package com.psc.merchantapi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MerchantAPIUtil {
	/** Escapes a value for a URL query. */
	public static String escapeString(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
