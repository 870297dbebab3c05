/*
 * Loads one message into the customer's view. A positive messageId is fetched from the message DAO
 * and accepted only when its contract id is 0 or matches the customer's contract. Zero or a
 * negative id instead yields a new message bound to the customer's contract. The message is
 * wrapped as the customer's only element, and a missing or empty id throws message_not_defined.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.MessageWrap;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageAction extends AbstractAction {

	private BaseUserHandler handler;

	public MessageAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		String messageId = req.getParameter("messageId");
		if (messageId != null && messageId.length() > 0) {
			// A non-numeric id throws NumberFormatException here.
			int id = Integer.parseInt(messageId);
			Message message = null;
			if (id > 0) {
				message = handler.getDb().getMessageDAO().getMessage(id);
				// Contract id 0 passes for any customer; for example, a message of contract 5
				// viewed by contract 7 throws, while 0 or 5 against 5 passes.
				if (message.getContractId() != 0 && message.getContractId() != customer.getContract().getId()) {
					throw new Exception(customer.getProp().getProperty("message_not_defined"));
				}
			} else {
				message = new Message();
				message.setContractId(customer.getContract().getId());
			}
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(new MessageWrap(message));
			customer.setElements(list);
		} else {
			throw new Exception(customer.getProp().getProperty("message_not_defined"));
		}
		// On success null is returned rather than a view name.
		return null;
	}

}
