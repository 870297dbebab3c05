/*
 * Builds the bank payment page for a contract. service needs a non-empty accountId request
 * parameter, or it redirects to /accounts and returns null. With one, it creates an invoice
 * through the inherited createInvoice for this pay system's method. It then fills the placeholders
 * in the payment.html template with contract and invoice fields, HTML-escaping only the invoice
 * description.
 */
package com.pelvora.pelvora4.wa.server.customer.v0;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.AbstractPaymentHandler;

import java.text.DateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BankPaymentHandler extends AbstractPaymentHandler {
	
	public BankPaymentHandler(UserHandler servlet) throws Exception {
		super(servlet, PaymentMethod.BANK);
	}

	@Override
	protected UserHandler getServlet() {
		return (UserHandler) super.getServlet();
	}

	public static final String PAYMENT_TEMPLATE = "payment.html";
	
	@Override
	public String service(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String accId = req.getParameter("accountId");
		if ((accId == null) || (accId.length() == 0)) {
			resp.sendRedirect("/accounts");
	    	// Null tells the caller that the response has already been redirected, so no page text
	    	// follows.
	    	return null;
		}
		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		// This is always empty here, so the %ERROR_MESSAGE% placeholder is simply removed from the
		// page.
		String error_message = "";
        String t = getServlet().loadTemplate(req.getSession(), PAYMENT_TEMPLATE);
        t = t.replace("%CONTRACT_NAME%", contract.getName());
        t = t.replace("%CONTRACT_ID%", contract.getId() + "");
        t = t.replace("%ACCOUNT_ID%", invoice.getAccountId() + "");
        t = t.replace("%INV_NUMBER%", invoice.getId() + "");
        // MEDIUM style uses the JVM's default locale, so the text of the invoice date depends on
        // the server's locale settings.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        t = t.replace("%INV_DATE%", format.format(invoice.getDate()));
        t = t.replace("%INV_AMOUNT%", invoice.getAmount() + "");
        t = t.replace("%INV_DESCR%", escapeHtml(invoice.getDescr()));
        t = t.replace("%ERROR_MESSAGE%", error_message);
        return t;
	}

	/**
	 * Five characters are replaced: < > & " and the single quote. Other characters pass through
	 * unchanged, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		// A null description stays null instead of becoming an empty string.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	@Override
	public String getTitle() {
		return "Банковский платеж";
	}
}
