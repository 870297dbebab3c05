/*
 * Wraps an IMessage and passes each accessor through to it, except getHistory, which renders the
 * message and its direct children as an HTML fragment. Sender, text and attachment name are
 * HTML-escaped, and newlines in the text become <br> after escaping.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.pelvora.pelvora4.wa.client.IMessage;

import java.util.Date;
import java.util.List;

public class MessageWrap implements IMessage {
	private IMessage m;
	
	public MessageWrap(IMessage mh) {
		m = mh;
	}
	
	public int getId() {
		return m.getId();
	}

	public String getTopic() {
		return m.getTopic();
	}

	public Date getSendDate() {
		return m.getSendDate();
	}

	public int getStatus() {
		return m.getStatus();
	}

	public int getLastDirection() {
		return m.getLastDirection();
	}

	public boolean getCanAnswer() {
		return m.getCanAnswer();
	}

	public String getText() {
		return m.getText();
	}

	public String getHistory() {
		
		StringBuilder sb = new StringBuilder();
		addMessageText(sb, m);
		
		// Only one level of children is rendered, in list order; a child's own children are not
		// visited.
		if (m.getChilds() != null) {
			for (int i = 0; i < m.getChilds().size(); i++) {
				IMessage mess = (IMessage) m.getChilds().get(i);
				addMessageText(sb, mess);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Each message yields a blue sender-and-date line, a text paragraph, an optional attachment
	 * link built from the message id, and a grey rule.
	 */
	protected void addMessageText(StringBuilder sb,IMessage mess) {
		
		sb.append("<p style=\"color:blue\" >").append("От:");
		sb.append(mess.getSender() != null ? SafeHtmlUtils.htmlEscape(mess.getSender()) : "");
		// The date is appended through Date.toString, so its format is fixed and not localized.
		sb.append(" ").append(mess.getSendDate());
		sb.append("</p>");
		
		sb.append("<p>");
		String text = mess.getText(); 
		if (text != null) {
			// Escaping before the replace keeps the inserted <br> tags intact; a null text is
			// appended as the word null.
			text = SafeHtmlUtils.htmlEscape(text).replaceAll("\n", "<br>");
		}
		sb.append(text).append("</p>");
		
		// An empty attachment name counts as no attachment.
		if (mess.getAttachName() != null && mess.getAttachName().length() > 0) {
			sb.append("<p>").append("Вложение:&nbsp;&nbsp;").append("<a href=\"/attach?messageAttach=").append(mess.getId()).append("\" >");
			sb.append(SafeHtmlUtils.htmlEscape(mess.getAttachName()));
			sb.append("</a>");
			sb.append("</p>");
		}
		
		sb.append("<hr color=\"grey\" width=\"95%\" >");
	}

	public String getSender() {
		return m.getSender();
	}

	public List<IMessage> getChilds() {
		return m.getChilds();
	}

	public String getAttachName() {
		return m.getAttachName();
	}

	public IMessage getMessage() {
		return m;
	}
}
