/*
 * Loads every account element of the session customer's contract into the resource's element list
 * and returns null rather than a page name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountsAction extends AbstractAction {

	public AccountsAction(String rpcPath) {
		super(rpcPath);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		CustomerResourceImpl customer = getCustomer(req);

		Map<Object, obj4> col = getContractElements(customer.getContract().getId(), "account");
		// The values are copied into a new list, so the resource does not hold the returned map.
		customer.setElements(new ArrayList<Object>(col.values()));

		return null;
	}

}
