/*
 * Builds the QIWI payment page. With a non-empty accountId it creates an invoice, loads qiwi.html
 * and substitutes the pay system id, contract name and id, rounded amount, HTML-escaped
 * description, account id and invoice id. Without one it redirects to /accounts and returns null.
 */
package com.pelvora.pelvora4.wa.server.customer.v0;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.AbstractPaymentHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QiwiPaymentHandler extends AbstractPaymentHandler {
	
	public QiwiPaymentHandler(UserHandler servlet) throws Exception {
		super(servlet, PaymentMethod.QIWI);
	}

	@Override
	protected UserHandler getServlet() {
		return (UserHandler) super.getServlet();
	}

	public static final String QIWI_TEMPLATE = "qiwi.html";
	
	@Override
	public String service(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String accId = req.getParameter("accountId");
		if ((accId == null) || (accId.length() == 0)) {
			resp.sendRedirect("/accounts");
	    	return null;
		}
		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		String t = getServlet().loadTemplate(req.getSession(), QIWI_TEMPLATE);
		// %QIWI_ID% gets the pay system's own id, not the contract id or the account id.
		t = t.replace("%QIWI_ID%", getPaySystem().getId() + "");
        t = t.replace("%CONTRACT_NAME%", contract.getName());
        t = t.replace("%CONTRACT_ID%", contract.getId() + "");
        // Math.round rounds to the nearest whole unit, with halves rounding up, so 99.5 becomes
        // 100 and 99.49 becomes 99.
        t = t.replace("%INV_AMOUNT%", Math.round(invoice.getAmount()) + "");
        t = t.replace("%INV_DESCR%", escapeHtml(invoice.getDescr()));
        // %ACCOUNT_NAME% receives the numeric account id, not a name.
        t = t.replace("%ACCOUNT_NAME%", invoice.getAccountId() + "");
        t = t.replace("%PAYMENT_ID%", invoice.getId() + "");
        return t;

	}

	/**
	 * Escapes the same five characters as the bank handler's copy; for example 'x & y' becomes 'x
	 * &amp; y'.
	 */
	private static String escapeHtml(String s) {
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
		return "Оплата через QIWI";
	}
}
