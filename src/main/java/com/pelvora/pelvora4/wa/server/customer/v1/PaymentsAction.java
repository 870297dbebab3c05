/*
 * Shows the invoices of one account on the customer's contract. The contract's accounts are always
 * loaded into the customer resource first. If accountId is missing, non-numeric or not in the
 * contract's account list, the accounts become the elements and "accounts" is returned. Otherwise
 * the account's invoices become the elements and null is returned.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaymentsAction extends AbstractAction {

	private BaseUserHandler handler;

	public PaymentsAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		Map col = getContractElements(customer.getContract().getId(), "account");
		customer.setAccounts(col);
		try {
			// A missing parameter also reaches the catch, since Integer.parseInt(null) throws
			// NumberFormatException.
			int accountId = Integer.parseInt(req.getParameter("accountId"));
			// Only accounts listed on the customer's own contract have their invoices loaded.
			if (!containsAccount(WAUtils.splitList(customer.getContract().getAccount_list()), accountId)) {
				customer.setElements(new ArrayList<Object>(col.values()));
				return "accounts";
			}
			List invoices = handler.getDb().getInvoiceDAO().getInvoices(accountId);
			customer.setElements(invoices);
			return null;
		} catch (NumberFormatException ex) {
			logger.error(ex.getMessage());
			customer.setElements(new ArrayList<Object>(col.values()));
			return "accounts";
		}
	}

	/**
	 * Linear search over the account ids; a null array counts as not found.
	 */
	private static boolean containsAccount(int[] accounts, int accountId) {
		if (accounts != null) {
			for (int acc : accounts) {
				if (acc == accountId) {
					return true;
				}
			}
		}
		return false;
	}

}
