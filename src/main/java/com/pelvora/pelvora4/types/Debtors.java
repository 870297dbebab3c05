/*
 * Gathers one contract, its account, the last payment date and a list of services, and turns them
 * into display strings for a debtors listing. The extids flag, fixed at construction, picks which
 * number the names show: the external id string or the numeric id. Contract and account must be
 * set before any name, balance or email getter is called, because each one dereferences them
 * directly.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Класс для отображения должников.
 */
public class Debtors implements Serializable {
	private static final long serialVersionUID = 1L;
	private obj4_contract contract; /* владелец */
	private obj4_account account; /* счет владельца */
	private Date lastPay; /* дата последней оплаты услуги */
	private List<obj4_service> services = new ArrayList<obj4_service>(); /* список услуг для отключения */
	/**
	 * True selects getExt_id() for contract and account numbers; false selects getId().
	 */
	private boolean extids; /* режим генерации номеров контрактов */
	
	public Debtors(boolean extids) {
		this.extids = extids;
	}

	public obj4_contract getContract() {
		return contract;
	}

	public void setContract(obj4_contract contract) {
		this.contract = contract;
	}

	public obj4_account getAccount() {
		return account;
	}

	public void setAccount(obj4_account account) {
		this.account = account;
	}

	public Date getLastPay() {
		return lastPay;
	}

	public void setLastPay(Date lastPay) {
		this.lastPay = lastPay;
	}

	/**
	 * Returns the live list, so callers fill it by adding to what this returns; there is no
	 * setter.
	 */
	public List<obj4_service> getServices() {
		return services;
	}

	/**
	 * With extids a null ext_id becomes "", giving "№ name"; the numeric branch never yields null.
	 * Example: id 42, name "Ivanov" gives "№42 Ivanov" in getContractName.
	 */
	private String getContractNumber() {
		String number = extids ? contract.getExt_id(): "" + contract.getId();
		if (number == null) number = "";
		return number;
	}
	
	public String getContractName() {
		return "№" + getContractNumber() + " " + contract.getName();
	}

	public double getBalance() {
		return account.getBalance();
	}
	
	private String getAccountNumber() {
		String number = extids ? account.getExt_id(): "" + account.getId();
		if (number == null) number = "";
		return number;
	}

	public String getAccountName() {
		return "№" + getAccountNumber() + " " + account.getHr_currency();
	}
	
	/**
	 * Each id is appended with a leading comma and the first comma is then cut, so ids 3 and 7
	 * give ",3,7" then "3,7"; an empty list gives "".
	 */
	public String getServiceStr() {
		String result = "";
		for (int i = 0; i < services.size(); i++)
			result += "," + services.get(i).getId();
		if (result.length() > 0)
			result = result.substring(1);
		return result;
	}

	public String getEmail() {
		return contract.getEmail();
	}
}
