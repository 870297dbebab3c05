/*
 * Supplies cleartext passwords to the RADIUS authenticators by asking the RPC server for them, one
 * call per lookup, using the given caller, which the constructor requires to be non-null.
 */
package com.pelvora.radius.handler.authentication;

import com.pelvora.rpc.N4RpcCaller;
import com.pelvora.rpc.N4RpcException;

import org.apache.log4j.Logger;

import su.cynevex.justradius.service.handler.authentication.ClientPasswordProvider;

public class N4RpcPasswordProvider implements ClientPasswordProvider {

	Logger logger = Logger.getLogger(N4RpcPasswordProvider.class);

	private N4RpcCaller rpcCaller;

	private static final String rpcMethodName = "radiusGetUserPassword";

	public N4RpcPasswordProvider(N4RpcCaller rpcCaller) {
		if (rpcCaller == null) {
			throw new IllegalArgumentException("N4RpcCaller is 'null'");
		}
		this.rpcCaller = rpcCaller;
	}

	@Override
	public String getCleartextPassword(Object username) {
		// A non-String username throws ClassCastException here. An RPC failure is logged and
		// yields null, not an exception.
		String user = (String) username;
		try {
			String password = (String) rpcCaller.call(rpcMethodName, user);
			logger.debug("User: " + user + " Password received");
			return password;
		} catch (N4RpcException e) {
			logger.warn("RPC caller exception: " + e.getMessage());
			return null;
		}
	}
}
