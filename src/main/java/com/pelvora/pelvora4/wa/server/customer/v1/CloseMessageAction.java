/*
 * Sets one message's status to 8, passing the session customer's contract id along with the
 * message id.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloseMessageAction extends AbstractAction {

	private BaseUserHandler handler;

	public CloseMessageAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		CustomerResourceImpl customer = getCustomer(req);
		String messageId = req.getParameter("messageId");
		// A missing, empty, zero or negative messageId leaves no update to run; a non-numeric
		// value throws NumberFormatException.
		int id = 0;
		if (messageId != null && messageId.length() > 0)
			id = Integer.parseInt(messageId);

		if (id > 0) {
			handler.getDb().getMessageDAO().updateStatus(id, 8, customer.getContract().getId());
		}
		return null;
	}

}
