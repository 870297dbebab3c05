/*
 * Re-shows the page already active in the session resource. The rpc path is null, so no base
 * helper that calls the service can be used here.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmptyAction extends AbstractAction {

	public EmptyAction() {
		super(null);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		return customer.getActivePage();
	}
}
