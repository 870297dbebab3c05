/*
 * Sends a message's stored attachment to the response as a file download. First it checks that the
 * message's owning contract matches the session customer's contract.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.server.MessageDAO;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachAction extends AbstractAction {

	private BaseUserHandler handler;

	public AttachAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Without messageAttach nothing is written; a non-numeric value throws
		// NumberFormatException.
		if (req.getParameter("messageAttach") != null) {
			int messageId = Integer.parseInt(req.getParameter("messageAttach"));
			int owner = handler.getDb().getMessageDAO().getContractId(messageId);
			// A message owned by a different contract returns null with nothing written.
			if (owner != 0 && owner != getCustomer(req).getContract().getId())
				return null;
			MessageDAO.Attach attach = handler.getDb().getMessageDAO().getAttach(messageId);
			// The attachment name goes into the header in quotes. The stream is closed in finally,
			// so it is released even when the write fails.
			resp.addHeader("Content-disposition", "attachment; filename=\"" + attach.name + "\"");
			ServletOutputStream out = resp.getOutputStream();
			try {
				out.write(attach.attach);
			} finally {
				out.close();
			}
		}

		return null;
	}

}
