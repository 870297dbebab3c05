/*
 * Checked exception thrown by N4RpcCaller.call, wrapping whatever the remote lookup or invocation
 * raised.
 */
package com.pelvora.rpc;

public class N4RpcException extends Exception {
	public N4RpcException(Exception ex) {
		super(ex);
	}
	
	public N4RpcException(String message) {
		super(message);
	}
	
	public N4RpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
