/*
 * Lists the contract's support messages one page of 25 at a time, starting at the firstMessage
 * parameter or at 1 by default. Each message head is wrapped with the customer's language, and the
 * total and offset from the query are stored for paging.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.client.MessageHead;
import com.pelvora.pelvora4.wa.client.QueryResult;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.Messages;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportAction extends AbstractAction {

	private static final int ROWS_IN_PAGE = 25;

	private BaseUserHandler handler;

	public SupportAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);

		int firstMessage = 1;

		if (req.getParameter("firstMessage") != null) {
			// A non-numeric firstMessage makes parseInt throw NumberFormatException.
			firstMessage = Integer.parseInt(req.getParameter("firstMessage"));
		}

		QueryResult<MessageHead> messages = handler.getDb().getMessageDAO()
				.getMessages(firstMessage, ROWS_IN_PAGE,
						customer.contract.getId());
		ArrayList<Object> list = new ArrayList<Object>();
		for (MessageHead mh : messages) {
			list.add(new MessageHeadWrap(mh, customer.getLang()));
		}
		customer.setTotal(messages.getTotal());
		customer.setOffset(messages.getOffset());
		customer.setElements(list);

		return null;
	}

	/**
	 * Adapter that exposes message head fields to the page, plus a status icon whose title is
	 * localized in the stored language.
	 */
	public static class MessageHeadWrap {

		private MessageHead mh;
		private String lang;

		public MessageHeadWrap(MessageHead mh, String lang) {
			this.mh = mh;
			this.lang = lang;
		}

		public int getId() {
			return mh.getId();
		}

		public String getTopic() {
			return mh.getTopic();
		}

		public Date getSendDate() {
			return mh.getSendDate();
		}

		public int getStatus() {
			return mh.getStatus();
		}

		/**
		 * Statuses 0, 4 and 8 map to the new, in-process and closed icons. Any other value,
		 * including the 2 that SendMessageAction sets, renders as a non-breaking space.
		 */
		public String getStatusIcon() {
			switch (mh.getStatus()) {
			case 0:
				return "<img src=\"/images/message_new.png\" title=\""
						+ Messages.getString("support_status_new", lang) + "\" >";
			case 4:
				return "<img src=\"/images/message_process.png\" title=\""
						+ Messages.getString("support_status_process", lang)
						+ "\" >";
			case 8:
				return "<img src=\"/images/message_closed.gif\" title=\""
						+ Messages.getString("support_status_closed", lang)
						+ "\" >";
			default:
				return "&nbsp;";
			}
		}

	}

}
