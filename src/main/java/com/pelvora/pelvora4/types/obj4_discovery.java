/*
 * Holds one discovery rule's settings for Morphia mapping: which datasource and subnets to use,
 * and whether to create an account unit, contract, account and service. Each of these four is
 * gated by its own boolean. Every reference is stored twice, as an int and as a separate hr_
 * string, and the setters never link the two, so a caller must set both to keep them matching.
 * Naming, type, cgroup, currency, balance and tariff values sit beside the flag they go with. Each
 * setter calls the inherited setModified() first, and toString() prints all fields on one line.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_discovery extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732490L;
	public static final int IDT = 15; // object type id
	public boolean getEnabled() {
		return enabled;
	}
	public void   setEnabled(boolean value) {
		setModified();
		this.enabled = value;
	}
	public int    getDatasource() {
		return datasource;
	}
	public void   setDatasource(int value) {
		setModified();
		this.datasource = value;
	}
	public String getHr_datasource() {
		return hr_datasource;
	}
	public void   setHr_datasource(String value) {
		setModified();
		this.hr_datasource = value;
	}
	/**
	 * subnets is a free string while subnet_id is a single int, and the class keeps both without
	 * linking them.
	 */
	public String getSubnets() {
		return subnets;
	}
	public void   setSubnets(String value) {
		setModified();
		this.subnets = value;
	}
	public int    getSubnet_id() {
		return subnet_id;
	}
	public void   setSubnet_id(int value) {
		setModified();
		this.subnet_id = value;
	}
	public String getHr_subnet() {
		return hr_subnet;
	}
	public void   setHr_subnet(String value) {
		setModified();
		this.hr_subnet = value;
	}
	public boolean getCreate_acctunit() {
		return create_acctunit;
	}
	/**
	 * The create_ flags are independent booleans. Setting one does not turn on or check any other,
	 * and the values that go with a flag are kept even while it is false.
	 */
	public void   setCreate_acctunit(boolean value) {
		setModified();
		this.create_acctunit = value;
	}
	public boolean getCreate_contract() {
		return create_contract;
	}
	public void   setCreate_contract(boolean value) {
		setModified();
		this.create_contract = value;
	}
	public String getContract_naming() {
		return contract_naming;
	}
	public void   setContract_naming(String value) {
		setModified();
		this.contract_naming = value;
	}
	public String getContract_type() {
		return contract_type;
	}
	public void   setContract_type(String value) {
		setModified();
		this.contract_type = value;
	}
	public int    getContract_cgroup() {
		return contract_cgroup;
	}
	public void   setContract_cgroup(int value) {
		setModified();
		this.contract_cgroup = value;
	}
	public String getHr_contract_cgroup() {
		return hr_contract_cgroup;
	}
	public void   setHr_contract_cgroup(String value) {
		setModified();
		this.hr_contract_cgroup = value;
	}
	public boolean getCreate_account() {
		return create_account;
	}
	public void   setCreate_account(boolean value) {
		setModified();
		this.create_account = value;
	}
	public int    getAccount_currency() {
		return account_currency;
	}
	public void   setAccount_currency(int value) {
		setModified();
		this.account_currency = value;
	}
	public String getHr_account_currency() {
		return hr_account_currency;
	}
	public void   setHr_account_currency(String value) {
		setModified();
		this.hr_account_currency = value;
	}
	/**
	 * account_balance is a double, and toString() prints it with Double.toString, so a whole
	 * amount such as 100 appears as "100.0".
	 */
	public double getAccount_balance() {
		return account_balance;
	}
	public void   setAccount_balance(double value) {
		setModified();
		this.account_balance = value;
	}
	public boolean getCreate_service() {
		return create_service;
	}
	public void   setCreate_service(boolean value) {
		setModified();
		this.create_service = value;
	}
	public int    getService_tariff() {
		return service_tariff;
	}
	public void   setService_tariff(int value) {
		setModified();
		this.service_tariff = value;
	}
	public String getHr_service_tariff() {
		return hr_service_tariff;
	}
	public void   setHr_service_tariff(String value) {
		setModified();
		this.hr_service_tariff = value;
	}
	@Override
	public String toString() {
		// Prints each field in getter order, with every int placed next to its hr_ string, so a
		// mismatch between the two is visible in the result.
		return new StringBuilder()
        .append("ID="                ) . append( getId())
        .append(" test="             ) . append( getIs_test())
        .append(" enabled="          ) . append( enabled)
        .append(" datasource="       ) . append( datasource)
        .append(" hr_datasource="    ) . append( hr_datasource)
        .append(" subnets="          ) . append( subnets)
        .append(" subnet_id="        ) . append( subnet_id)
        .append(" hr_subnet="        ) . append( hr_subnet)
        .append(" create_acctunit="  ) . append( create_acctunit)
        .append(" create_contract="  ) . append( create_contract)
        .append(" contract_naming="  ) . append( contract_naming)
        .append(" contract_type="    ) . append( contract_type)
        .append(" contract_cgroup="  ) . append( contract_cgroup)
        .append(" hr_contract_cgroup=") . append( hr_contract_cgroup)
        .append(" create_account="   ) . append( create_account)
        .append(" account_currency=" ) . append( account_currency)
        .append(" hr_account_currency=") . append( hr_account_currency)
        .append(" account_balance="  ) . append( account_balance)
        .append(" create_service="   ) . append( create_service)
        .append(" service_tariff="   ) . append( service_tariff)
        .append(" hr_service_tariff=") . append( hr_service_tariff)
        .toString();
	}
	/**
	 * All flags default to false, so a new instance has every create_ flag off until a setter
	 * turns it on.
	 */
	private boolean enabled, create_acctunit, create_contract, create_account, create_service;
	/**
	 * Each int here pairs with an hr_ string of the same stem in the String group below.
	 */
	private int datasource, subnet_id, contract_cgroup, account_currency, service_tariff;
	private double account_balance;
	private String hr_datasource, subnets, hr_subnet, contract_naming, contract_type,
	               hr_contract_cgroup, hr_account_currency, hr_service_tariff;
}
