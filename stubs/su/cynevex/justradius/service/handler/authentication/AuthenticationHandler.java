package su.cynevex.justradius.service.handler.authentication;

import su.cynevex.justradius.RadiusServerContext;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;

/** Stand-in for the unavailable justradius library: checks an Access-Request against the user's cleartext password. */
public abstract class AuthenticationHandler {
	private RadiusServerContext context;

	public RadiusServerContext getContext() {
		return context;
	}

	public void setContext(RadiusServerContext context) {
		this.context = context;
	}

	/** True or false when the request uses this handler's scheme, null when it does not. */
	public abstract Boolean authenticate(RadiusRequest request, RadiusResponse response, String login, String password);
}
