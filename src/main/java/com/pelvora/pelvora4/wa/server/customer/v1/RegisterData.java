/*
 * Immutable holder pairing a contract id with an email, stamped by the constructor with its
 * creation time in epoch milliseconds.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

public class RegisterData {

	private int contractId;

	private String email;

	private long time;

	public RegisterData(int ctrId, String email) {
		this.contractId = ctrId;
		this.email = email;
		time = System.currentTimeMillis();
	}

	public int getContractId() {
		return contractId;
	}

	public String getEmail() {
		return email;
	}

	public long getTime() {
		return time;
	}

}
