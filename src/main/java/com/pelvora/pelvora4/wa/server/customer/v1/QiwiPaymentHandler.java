/*
 * Handles a customer's Qiwi payment request in two steps. Without an accountId parameter it loads
 * the contract's accounts into the customer's elements and returns the "accounts" view so one can
 * be chosen. With an accountId it creates an invoice for that account and returns the "qiwi" page,
 * with the invoice and the payment system as elements.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QiwiPaymentHandler extends AbstractPaymentAction {

	public QiwiPaymentHandler(String rpcPath, BaseUserHandler handler)
			throws Exception {
		super(rpcPath, handler, PaymentMethod.QIWI);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		obj4_contract contract = customer.getContract();
		String accId = req.getParameter("accountId");
		// An empty string counts as absent, so a blank form field also leads back to the account
		// list.
		if (accId == null || accId.length() == 0) {
			Map<Object, obj4> col = getContractElements(contract.getId(),
					"account");
			customer.setElements(new ArrayList<Object>(col.values()));
			return "accounts";
		}
		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		ArrayList<Object> elements = new ArrayList<Object>();
		elements.add(invoice);
		elements.add(getPaySystem());
		customer.setElements(elements);
		return getPage();
	}

	@Override
	public String getPage() {
		return "qiwi";
	}

}
