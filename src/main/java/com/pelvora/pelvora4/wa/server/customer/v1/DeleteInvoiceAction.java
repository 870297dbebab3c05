/*
 * Deletes the invoice named by the "invoiceId" parameter for the customer in the session. Any
 * refusal or error message is turned into an exception. It returns null rather than a page name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.Messages;
import com.pelvora.pelvora4.wa.types.WAUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteInvoiceAction extends AbstractAction {
	private BaseUserHandler handler;

	public DeleteInvoiceAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);

		String invoiceId = req.getParameter("invoiceId");
		if (invoiceId != null && invoiceId.length() > 0) {
			// A non-numeric id makes parseInt throw here, outside deleteInvoice's catch, so the
			// exception goes straight to the caller.
			String err = deleteInvoice(Integer.parseInt(invoiceId), customer.getLang(), customer.getContract().getAccount_list());
			if (err != null)
				throw new Exception(err);
		}
		return null;
	}

	private String deleteInvoice(int invoiceId, String lang, String accounts) {
		try {
			Invoice inv = handler.getDb().getInvoiceDAO().getInvoice(invoiceId);
			// An invoice is refused if it is already paid or its account is not in the contract's
			// account list.
			if (inv.getPayDate() != null || !WAUtils.isInList(accounts, inv.getAccountId())) {
				return Messages.getString("can_not_delete_invoice", lang);
			}
			handler.getDb().getInvoiceDAO().delete(invoiceId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return e.getMessage();
		}
		return null;
	}
}
