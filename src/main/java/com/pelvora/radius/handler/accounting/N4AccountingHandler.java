/*
 * Forwards each accounting Start, Update and Stop request to the remote RPC server as a flat list
 * of attribute name/value pairs. All three overrides delegate to one private method that converts
 * the request's attributes and calls the RPC method. The RADIUS response object is never touched.
 * A null caller is only logged by the constructor and is stored as given.
 */
package com.pelvora.radius.handler.accounting;

import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.rpc.N4RpcCaller;
import com.pelvora.rpc.N4RpcException;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import su.cynevex.justradius.packet.attribute.Attribute;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;
import su.cynevex.justradius.service.handler.accounting.AccountingRequestHandler;

public class N4AccountingHandler extends AccountingRequestHandler {

	private Logger logger = Logger.getLogger(N4AccountingHandler.class);

	private N4RpcCaller rpcCaller;
	
	private static final String accountingRpcMethod = "radiusAccounting";

	public N4AccountingHandler(N4RpcCaller rpcCaller) {
		if (rpcCaller == null) {
			logger.error("RPC is not initialized (value is 'null'). Accounting will not work!");
		}
		this.rpcCaller = rpcCaller;
	}

	@Override
	public void handleAccountingStart(RadiusRequest request,
			RadiusResponse response) {
		logger.debug("Received accounting 'START'");
		transferAttributesToPelvoraServer(request);
	}

	@Override
	public void handleAccountingUpdate(RadiusRequest request,
			RadiusResponse response) {
		logger.debug("Received accounting 'UPDATE'");
		transferAttributesToPelvoraServer(request);
	}

	@Override
	public void handleAccountingStop(RadiusRequest request,
			RadiusResponse response) {
		logger.debug("Received accounting 'STOP'");
		transferAttributesToPelvoraServer(request);
	}

	/**
	 * Builds one obj4_unidata per request attribute, in request order, from the attribute name and
	 * its friendly value. An empty attribute list still triggers the call with an empty vector.
	 */
	private void transferAttributesToPelvoraServer(RadiusRequest request) {
		List<Attribute> listOfAttributes = request.getAttributes();
		Vector<obj4_unidata> accountingData = new Vector<obj4_unidata>();
		for (Attribute attr : listOfAttributes) {
			obj4_unidata data = new obj4_unidata();
			data.setAttribute_name(attr.getName());
			data.setAttribute_value(attr.getValue().getFriendlyValue());
			accountingData.add(data);
			logger.debug(attr);
		}

		// Calling RPC
		try {
			rpcCaller.call(accountingRpcMethod, accountingData);
		} catch (N4RpcException e) {
			e.printStackTrace();
		}
	}
}
