/*
 * Fills the customer's elements with every "report" element matching the filter "share=true", and
 * returns null rather than a view name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsAction extends AbstractAction {

	public ReportsAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		Map<Object, obj4> col = getElements("report", "share=true");
		customer.setElements(new ArrayList<Object>(col.values()));
		return null;
	}

}
