/*
 * Handles a support-message form posted as multipart data. All fields are read first. If text or
 * an attachment was sent, a new message or a reply is built from the customer's prepared message
 * and stored. If neither was sent, a viewed message may be marked with status 2. The "support"
 * view is always returned.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.MessageWrap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SendMessageAction extends AbstractAction {

	private BaseUserHandler handler;

	public SendMessageAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Each uploaded file is capped at 2 MB (2,097,152 bytes), and commons-fileupload makes
		// parseRequest throw for a larger file.
		upload.setFileSizeMax(1024 * 1024 * 2);

		List<FileItem> items = upload.parseRequest(req);

		// Numeric fields stay 0 when missing or empty, while a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		int id = 0;
		String messageText = null;
		String topic = null;
		String attachName = null;
		FileItem fileItem = null;
		int status = 0;
		int lastDirection = 0;

		for (FileItem item : items) {
			if (item.isFormField()) {
				if ("messageId".equals(item.getFieldName())) {
					String s = item.getString();
					if (s != null && s.length() > 0)
						id = Integer.parseInt(s);
				} else if ("newMessage".equals(item.getFieldName())) {
					messageText = item.getString("UTF-8"); // Get the message
															// text.
				} else if ("topic".equals(item.getFieldName())) {
					topic = item.getString("UTF-8"); // Get the topic.
				} else if ("messageStatus".equals(item.getFieldName())) {
					String s = item.getString();
					if (s != null && s.length() > 0)
						status = Integer.parseInt(s);
				} else if ("direction".equals(item.getFieldName())) {
					String s = item.getString();
					if (s != null && s.length() > 0)
						lastDirection = Integer.parseInt(s);
				}
			} else { // It's a file.
				// Only the file field named "attach" is used, and if several are sent the last one
				// wins.
				if ("attach".equals(item.getFieldName())) {
					fileItem = item;
					attachName = item.getName();
				}
			}

		}

		if ((messageText != null && messageText.length() > 0)
				|| (attachName != null && attachName.length() > 0)) {
			// The customer's element list must hold a MessageWrap at index 0, or this cast throws
			// ClassCastException.
			Message newMessage = (Message) ((MessageWrap) customer.getElements().get(0))
					.getMessage();

			newMessage.setDirection(1);
			newMessage.setContractId(customer.getContract().getId());
			newMessage.setSender(customer.getContract().getName());
			newMessage.setReceiver(customer.getProp().getProperty("admins"));
			newMessage.setSendDate(new Date());
			newMessage.setText(messageText);

			newMessage.setStatus(0); // New Message.
			// A messageId of 0 or less starts a new thread, which needs a non-blank topic. A
			// positive id makes the message a reply under that parent.
			if (id <= 0) {
				newMessage.setTopic(topic);
				if (newMessage.getTopic() == null
						|| newMessage.getTopic().trim().length() == 0) {
					throw new PelvoraException(customer.getProp().getProperty(
							"support_not_topic"));
				}
			} else {
				newMessage.setParentId(id);
			}

			if (attachName != null && attachName.length() > 0) {
				newMessage.setAttachName(attachName);
				logger.debug("Attach file=" + fileItem.getName());
				InputStream in = fileItem.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int l = 0;
				byte[] buf = new byte[1024 * 1024]; // 1Mb
				// read returns -1 at end of stream, so the loop ends once the whole attachment is
				// buffered in memory.
				while ((l = in.read(buf)) > 0) {
					out.write(buf, 0, l);
				}
				newMessage.setAttach(out.toByteArray());
			}

			handler.getDb().getMessageDAO().insert(newMessage);
		} else {
			// With no text and no attachment, a positive messageId whose status and direction are
			// both 0 is set to status 2 for this contract only.
			if (id > 0 && status == 0 && lastDirection == 0) {
			handler.getDb().getMessageDAO()
					.updateStatus(id, 2, customer.getContract().getId());
		}
		}
		return "support";
	}

}
