/*
 * Looks up a remote object through cajo at //host:port/jserverRPCbridge and forwards named method
 * calls to it. The constructor does a first lookup. call repeats the lookup before every
 * invocation and wraps any failure in N4RpcException. run does a lookup whose failures are only
 * printed, and tryReconnect runs it on a new thread. All of these write the shared rpc field.
 */
package com.pelvora.rpc;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.rmi.NotBoundException;

import org.apache.log4j.Logger;

public class N4RpcCaller implements Runnable {

	private static final String defaultRpcIp = "127.0.0.1";

	private static final String defaultRpcPort = "1198";

	private String rpcIp;

	private String rpcPort;

	private Object rpc;

	private Logger logger = Logger.getLogger(N4RpcCaller.class);

	public N4RpcCaller() throws N4RpcException {
		this(defaultRpcIp, defaultRpcPort);
	}

	public N4RpcCaller(String rpcIp, String rpcPort) {
		if (rpcIp != null) {
			this.rpcIp = rpcIp;
		}

		if (rpcPort != null) {
			this.rpcPort = rpcPort;
		}

		try {
			rpc = Remote.getItem(getRpcServerAddress());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getRpcServerAddress() {
		return new StringBuilder("//").append(rpcIp).append(":").append(
				rpcPort).append("/jserverRPCbridge").toString();
	}

	/**
	 * 每次调用前都重新获取远程对象，然后调用指定方法。
	 */
	public Object call(String method, Object params) throws N4RpcException {
		try {
			rpc = Remote.getItem(getRpcServerAddress());
			Object answer = Remote.invoke(rpc, method, params);
			return answer;
		} catch (Exception e) {
			throw new N4RpcException(e);
		}
	}

	@Override
	public void run() {
		try {
			rpc = Remote.getItem(getRpcServerAddress());
		} catch (NotBoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			 System.out.println("Failed to connect to remote server.");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}  catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用独立后台线程去进行尝试重连
	 */
	public void tryReconnect() {
		// run executes on this new thread, so tryReconnect returns at once and never reports
		// whether the lookup worked.
		Thread initThread = new Thread(this, "RPCCallerInitThread");
		initThread.start();
	}
}
