package su.cynevex.justradius.service.handler.authentication.impl;

import org.tinyradius.packet.AccessRequest;
import org.tinyradius.util.RadiusException;

import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;
import su.cynevex.justradius.service.handler.authentication.AuthenticationHandler;

/** Stand-in for the unavailable justradius library: PAP (User-Password), checked by tinyradius. */
public class PAPAuthenticator extends AuthenticationHandler {
	private final String protocol;

	public PAPAuthenticator() {
		this(AccessRequest.AUTH_PAP);
	}

	protected PAPAuthenticator(String protocol) {
		this.protocol = protocol;
	}

	@Override
	public Boolean authenticate(RadiusRequest request, RadiusResponse response, String login, String password) {
		AccessRequest ar = (AccessRequest) request.getPacket();
		if (!protocol.equals(ar.getAuthProtocol()))
			return null;
		try {
			return ar.verifyPassword(password);
		} catch (RadiusException e) {
			return false;
		}
	}
}
