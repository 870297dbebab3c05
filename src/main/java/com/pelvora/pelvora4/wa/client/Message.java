package com.pelvora.pelvora4.wa.client;

import java.util.Date;
import java.util.List;

/**
 * A whole message: text, attachment and, for the first message of a thread, its replies.
 */
public class Message extends MessageHead implements IMessage {
	private static final long serialVersionUID = 1L;
	private Date readDate;
	private String attachName;
	private byte[] attach;
	private int parentId;
	private String text;
	private List<Message> childs;

	public Message() {
	}

	public Message(int id) {
		super(id);
	}

	public Date getReadDate() { return readDate; }
	public void setReadDate(Date readDate) { this.readDate = readDate; }
	public String getAttachName() { return attachName; }
	public void setAttachName(String attachName) { this.attachName = attachName; }
	public byte[] getAttach() { return attach; }
	public void setAttach(byte[] attach) { this.attach = attach; }
	public int getParentId() { return parentId; }
	public void setParentId(int parentId) { this.parentId = parentId; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public List<Message> getChilds() { return childs; }
	public void setChilds(List<Message> childs) { this.childs = childs; }

	/**
	 * Direction of the latest message of the thread.
	 */
	public int getLastDirection() {
		// Replies are taken in list order, the last being the latest; with none the thread's own
		// direction counts.
		return childs == null || childs.isEmpty() ? getDirection() : childs.get(childs.size() - 1).getDirection();
	}

	/**
	 * A message to every customer takes no answer.
	 */
	public boolean getCanAnswer() {
		// Contract id 0 marks a message to every customer.
		return getContractId() != 0;
	}
}
