// Stand-in for the unavailable paysafecard merchant API library (com.psc.merchantapi): no paysafecard service is reached, so no disposition is created and nothing is paid.
package com.psc.merchantapi;

public class PSCDispositionStateResult extends PSCResult {
	public String amount, currency, state;
}
