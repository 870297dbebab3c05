/*
 * Returns the data page name and does nothing else; the rpc path only goes to the base class.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAction extends AbstractAction {

	public DataAction(String rpcPath) {
		super(rpcPath);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		return "data";
	}

}
