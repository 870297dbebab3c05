package su.cynevex.justradius.service.handler;

import su.cynevex.justradius.RadiusServerContext;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;

/** Stand-in for the unavailable justradius library: authorizes an authenticated Access-Request. */
public abstract class AccessRequestHandler {
	/** Returns 2 to accept the request, 1 to reject it; reply attributes go into the response. */
	public abstract int handle(RadiusServerContext context, RadiusRequest request, RadiusResponse response);
}
