package su.cynevex.justradius.service.handler.accounting;

import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;

/** Stand-in for the unavailable justradius library: receives Accounting-Requests by Acct-Status-Type. */
public abstract class AccountingRequestHandler {
	public abstract void handleAccountingStart(RadiusRequest request, RadiusResponse response);

	public abstract void handleAccountingUpdate(RadiusRequest request, RadiusResponse response);

	public abstract void handleAccountingStop(RadiusRequest request, RadiusResponse response);
}
