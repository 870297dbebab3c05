/*
 * Holds one invoice as a serializable bean whose defaults make a fresh object usable at once:
 * method BANK and date set to the moment of creation, while payDate stays null until set.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * A payment invoice of an account (table invoices): created when a customer starts a payment,
 * paid when the payment system confirms it.
 */
public class Invoice implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int accountId;
	private double amount;
	private String descr;
	/**
	 * Defaults to BANK, so an invoice whose method is never set still has one.
	 */
	private PaymentMethod method = PaymentMethod.BANK;
	/**
	 * Set when the object is built, not when it is stored; a bean filled from a stored row must
	 * overwrite it with setDate.
	 */
	private Date date = new Date();
	/**
	 * Null unless setPayDate is called.
	 */
	private Date payDate;
	private int status;
	private String user;
	private long ip;

	public Invoice() {
	}

	public Invoice(int id) {
		this.id = id;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getAccountId() { return accountId; }
	public void setAccountId(int accountId) { this.accountId = accountId; }
	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }
	public String getDescr() { return descr; }
	public void setDescr(String descr) { this.descr = descr; }
	public PaymentMethod getMethod() { return method; }
	public void setMethod(PaymentMethod method) { this.method = method; }
	/**
	 * Returns null instead of throwing when the method was set to null.
	 */
	public String getMethodName() { return method == null ? null : method.getName(); }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public Date getPayDate() { return payDate; }
	public void setPayDate(Date payDate) { this.payDate = payDate; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public long getIp() { return ip; }
	public void setIp(long ip) { this.ip = ip; }
}
