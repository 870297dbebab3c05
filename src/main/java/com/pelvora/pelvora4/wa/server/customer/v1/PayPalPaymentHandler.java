/*
 * Handles one payment request: picks the account, creates an invoice through the base class, looks
 * up the account's currency and redirects the browser to PayPal with the invoice id, amount and
 * the addresses to come back to. It returns null because the response has already been sent.
 * findAccount supplies the account either from the request or from a contract holding exactly one
 * account.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the customer to PayPal to pay a new invoice to the account of the pay system id (PayPal
 * e-mail), in the currency of the customer's account; PayPal's IPN (PayPalIpnServlet, /paypal) credits it,
 * and the customer comes back to payment?confirm=true|false.
 */
public class PayPalPaymentHandler extends AbstractPaymentAction {

	public PayPalPaymentHandler(String rpcPath, BaseUserHandler handler) throws Exception {
		super(rpcPath, handler, PaymentMethod.PAYPAL);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		String accId = findAccount(req, customer.getContract());
		// With no account chosen, or several to choose from, the customer is sent to the account
		// list instead of paying.
		if (accId == null || accId.length() == 0) {
			resp.sendRedirect("/accounts");
			return null;
		}
		// The invoice is created before the redirect so that its id can go out as item_number and
		// in both return addresses.
		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		obj4_account acc = (obj4_account) getElements("account", "id=" + accId).get(Integer.parseInt(accId));
		obj4_currency cur = (obj4_currency) getElements("currency", "id=" + acc.getCurrency_id()).get(acc.getCurrency_id());
		// Scheme, host and port of this request, found by cutting the URI off the end of the full
		// URL: a URL ending in the URI /payment loses exactly those eight characters.
		String base = req.getRequestURL().substring(0, req.getRequestURL().length() - req.getRequestURI().length());
		// Every free-text value is URL-encoded; the amount and the currency abbreviation are
		// appended as they are.
		resp.sendRedirect("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=" + enc(getPaySystem().getId())
				+ "&item_name=" + enc(invoice.getDescr()) + "&item_number=" + invoice.getId() + "&amount=" + invoice.getAmount()
				+ "&currency_code=" + cur.getAbbreviation() + "&notify_url=" + enc(base + "/paypal")
				+ "&return=" + enc(base + "/payment?confirm=true&invoiceId=" + invoice.getId())
				+ "&cancel_return=" + enc(base + "/payment?confirm=false&invoiceId=" + invoice.getId()));
		return null;
	}

	protected String findAccount(HttpServletRequest req, obj4_contract contract) {
		String accId = req.getParameter("accountId");
		if (accId != null && accId.length() > 0) {
			return accId;
		}
		// Without an accountId parameter, a contract listing exactly one account uses it; none or
		// several gives null.
		int[] accs = WAUtils.splitList(contract.getAccount_list());
		return accs.length == 1 ? String.valueOf(accs[0]) : null;
	}

	private static String enc(String s) throws Exception {
		// String.valueOf turns a null argument into the text null instead of throwing.
		return URLEncoder.encode(String.valueOf(s), "UTF-8");
	}

	@Override
	public String getPage() {
		return "payments";
	}
}
