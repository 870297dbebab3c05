package su.cynevex.justradius.service.handler.authentication.impl;

import org.tinyradius.packet.AccessRequest;

/** Stand-in for the unavailable justradius library: CHAP (CHAP-Password, CHAP-Challenge), checked by tinyradius. */
public class CHAPAuthenticator extends PAPAuthenticator {
	public CHAPAuthenticator() {
		super(AccessRequest.AUTH_CHAP);
	}
}
