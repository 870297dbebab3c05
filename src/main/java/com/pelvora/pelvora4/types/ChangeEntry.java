/*
 * Carries one change-history row as a serializable bean. The full constructor stamps the current
 * time itself, while the empty one leaves time at 0 for a caller that fills every field by
 * setters.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;

/**
 * One row of the change history (table changes): who changed which element of a contract.
 */
public class ChangeEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Milliseconds since the epoch; stays 0 when the empty constructor is used and setTime is
	 * never called.
	 */
	private long time;
	private int contractId;
	private String type;
	private int elementId;
	private String action;
	private String changes;
	private String user;
	private long ip;

	public ChangeEntry() {
	}

	/**
	 * Building the entry is what dates the change, since time comes from System.currentTimeMillis;
	 * the caller passes everything else.
	 */
	public ChangeEntry(int contractId, String type, int elementId, String action, String changes, String user, long ip) {
		this.time = System.currentTimeMillis();
		this.contractId = contractId;
		this.type = type;
		this.elementId = elementId;
		this.action = action;
		this.changes = changes;
		this.user = user;
		this.ip = ip;
	}

	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public int getContractId() { return contractId; }
	public void setContractId(int contractId) { this.contractId = contractId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public int getElementId() { return elementId; }
	public void setElementId(int elementId) { this.elementId = elementId; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getChanges() { return changes; }
	public void setChanges(String changes) { this.changes = changes; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public long getIp() { return ip; }
	public void setIp(long ip) { this.ip = ip; }
}
