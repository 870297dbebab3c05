/*
 * Holds one account operation as a plain serializable bean. The two constructors fill either
 * nothing or the account id, date and user, and every other field is set through its setter. Its
 * natural order is by date, with a missing date placed before any set one.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * One account operation (a row of the operation table): a payment, a charge or a transfer.
 * Entries sort by date.
 */
public class AccntEntry implements Serializable, Comparable<AccntEntry> {
	private static final long serialVersionUID = 1L;
	private int accId;
	private Date date;
	private String user;
	private double amount;
	private String descr;
	private int invId;
	private long ip;
	private String payType;
	private int id;
	private PaymentStatus status;
	private String account;
	private String customer;

	/**
	 * Leaves every field at its default: ids and amount 0, references null.
	 */
	public AccntEntry() {
	}

	/**
	 * Sets only the account, date and user; amount, status and the rest stay at their defaults
	 * until set.
	 */
	public AccntEntry(int accId, Date date, String user) {
		this.accId = accId;
		this.date = date;
		this.user = user;
	}

	public int getAccId() { return accId; }
	public void setAccId(int accId) { this.accId = accId; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }
	public String getDescr() { return descr; }
	public void setDescr(String descr) { this.descr = descr; }
	public int getInvId() { return invId; }
	public void setInvId(int invId) { this.invId = invId; }
	public long getIp() { return ip; }
	public void setIp(long ip) { this.ip = ip; }
	public String getPayType() { return payType; }
	public void setPayType(String payType) { this.payType = payType; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public PaymentStatus getStatus() { return status; }
	public void setStatus(PaymentStatus status) { this.status = status; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getCustomer() { return customer; }
	public void setCustomer(String customer) { this.customer = customer; }

	/**
	 * A null date compares below any set date and equal to another null, so sorting entries with
	 * missing dates does not throw: null against a date gives -1, a date against null gives 1, two
	 * nulls give 0.
	 */
	public int compareTo(AccntEntry o) {
		if (date == null || o.date == null) return date == null ? (o.date == null ? 0 : -1) : 1;
		return date.compareTo(o.date);
	}
}
