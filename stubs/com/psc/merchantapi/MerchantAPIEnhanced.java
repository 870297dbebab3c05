// Stand-in for the unavailable paysafecard merchant API library (com.psc.merchantapi): no paysafecard service is reached, so no disposition is created and nothing is paid.
package com.psc.merchantapi;

import java.util.Properties;

public class MerchantAPIEnhanced {
	private static final String UNAVAILABLE = "paysafecard is not available here (stand-in)";

	public PSCResult create_disposition(String mid, String mtid, String amount, String currency, String businessType,
			String reportingCriteria, String okurl, String nokurl, Properties credentials) {
		return refused();
	}

	/** No disposition was created, so none can be paid: the caller is told so instead of waiting. */
	public PSCDispositionStateResult get_disposition_state(String mid, String mtid, Properties credentials) {
		throw new IllegalStateException(UNAVAILABLE + ": disposition " + mtid + " is not paid");
	}

	public PSCResult execute_debit(String mid, String mtid, String amount, String currency, String close,
			Properties credentials) {
		return refused();
	}

	public PSCResult initialize_merchant_test_data(String mid, Properties credentials) {
		return refused();
	}

	private static PSCResult refused() {
		PSCResult r = new PSCResult();
		r.resultcode = "1";
		r.errorcode = "unavailable";
		r.errormessage = UNAVAILABLE;
		return r;
	}
}
