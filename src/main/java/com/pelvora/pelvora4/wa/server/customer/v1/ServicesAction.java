/*
 * Fills the customer with the contract's services as elements, all tariffs, and the contract's
 * accounts, each fetched separately by element type. It returns null instead of a view name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServicesAction extends AbstractAction {

	public ServicesAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		Map col = getContractElements(customer.getContract().getId(), "service");
		customer.setElements(new ArrayList<Object>(col.values()));

		col = getElements("tariff");
		customer.setTariffs(col);

		col = getContractElements(customer.getContract().getId(), "account");
		customer.setAccounts(col);

		return null;
	}

}
