/*
 * Checked exception carrying a reason code, returned by getMessage, and a username; the SSO login
 * handler picks a result template by that code.
 */
package com.pelvora.pelvora4.wa.server.customer.rsl;

public class SsoLoginFailureException extends Exception {
	
	private static final long serialVersionUID = -2784132714071743784L;

	private String reason, username;
	
	public SsoLoginFailureException(String reason, String username) {
		this.reason = reason;
		this.username = username;
	}
	
	@Override
	public String getMessage() {
		return reason;
	}
	
	public String getUsername() {
		return username;
	}

}
