/*
 * Bank transfer payment: creates an invoice for the chosen account and hands it on through the
 * customer resource with the invoice page name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BankPaymentHandler extends AbstractPaymentAction {

	public BankPaymentHandler(String rpcPath, BaseUserHandler handler) throws Exception {
		super(rpcPath, handler, PaymentMethod.BANK);
		// Switched on at construction, after the settings have been loaded.
		getPaySystem().setEnabled(true);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		CustomerResourceImpl customer = getCustomer(req);
		String accId = req.getParameter("accountId");
		// A missing or empty accountId redirects to /accounts and returns null without creating an
		// invoice.
		if (accId == null || accId.length() == 0) {
			resp.sendRedirect("/accounts");
			return null;
		}

		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		// The new invoice is the only element of a fresh list.
		ArrayList<Object> elements = new ArrayList<Object>();
		elements.add(invoice);
		customer.setElements(elements);

		return getPage();
	}

	public String getPage() {
		return "invoice";
	}
}
