/*
 * Holds the list-row fields of a message as a serializable bean, which Message extends with text,
 * attachment and replies. All fields start at zero or null; only the id-taking constructor sets
 * one.
 */
package com.pelvora.pelvora4.wa.client;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the message list. Direction 0 is from the operator, 1 from the customer; a contract id
 * of 0 means a message to every customer.
 */
public class MessageHead implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private Date sendDate;
	/**
	 * Message.getCanAnswer treats 0 as a message to every customer, so a row meant for one
	 * customer must have its contract id set.
	 */
	private int contractId;
	private String sender;
	private String receiver;
	/**
	 * Read by Message.getLastDirection; nothing in this class checks the value is 0 or 1.
	 */
	private int direction;
	private String topic;
	private int status;

	public MessageHead() {
	}

	public MessageHead(int id) {
		this.id = id;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public Date getSendDate() { return sendDate; }
	public void setSendDate(Date sendDate) { this.sendDate = sendDate; }
	public int getContractId() { return contractId; }
	public void setContractId(int contractId) { this.contractId = contractId; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getReceiver() { return receiver; }
	public void setReceiver(String receiver) { this.receiver = receiver; }
	public int getDirection() { return direction; }
	public void setDirection(int direction) { this.direction = direction; }
	public String getTopic() { return topic; }
	public void setTopic(String topic) { this.topic = topic; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
