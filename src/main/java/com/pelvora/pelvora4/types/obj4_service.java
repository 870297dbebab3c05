/*
 * Stores a service entity that links a contract, tariff and account by integer id, each paired
 * with readable hr_ text. It also holds a replaced-service id, a validity window, the tracked
 * accounting-unit list in internal and readable form, and three block timestamps. Setters call
 * setModified before assigning. sp holds specific data kept out of Java serialization, and the
 * public persistent list is rendered by dump_specific_unidata_v at the end of toString.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Vector;

// service
@Entity
public class obj4_service extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732496L;
	public static final int IDT = 9;

	/**
	 * Each id is paired with an hr_ string, and setting one never updates the other, so callers
	 * set both.
	 */
	private int contract_id; // id договора
	private String hr_contract; // Договор читаемый
	private int tariff_id; // id тарифа
	private String hr_tariff; // Тариф читаемый
	private int account_id; // id счета
	private String hr_account; // Счет читаемый
	private int replacing_id; // id услуги
	/**
	 * valid_from and valid_until are plain longs, and nothing checks that from comes before until.
	 */
	private long valid_from; // Услуга действует с
	private long valid_until; // Услуга действует по
	private String acctunit_list; // Список отслеживаемых элементов (внутр)
	private String hr_acctunit; // Список отслеживаемых элементов (читаемый)
	/**
	 * There are three separate block timestamps, one per source; this class never combines them,
	 * so readers must check each.
	 */
	private long blocked_by_user; // Клиент запретил услугу с указанной даты
	private long blocked_by_admin; // Администратор запретил услугу с указанной
									// даты
	private long blocked_by_billing; // Биллинг отключил услугу с указанной даты
	/**
	 * Because sp is transient, Java serialization drops it, so a deserialized object has sp null
	 * and toString prints sp=null. setSp still marks the object modified.
	 */
	private transient specific sp; // Специфичные данные

	public int getContract_id() {
		return contract_id;
	}

	public void setContract_id(int v) {
		setModified();
		this.contract_id = v;
	}

	public String getHr_contract() {
		return hr_contract;
	}

	public void setHr_contract(String v) {
		setModified();
		this.hr_contract = v;
	}

	public int getTariff_id() {
		return tariff_id;
	}

	public void setTariff_id(int v) {
		setModified();
		this.tariff_id = v;
	}

	public String getHr_tariff() {
		return hr_tariff;
	}

	public void setHr_tariff(String v) {
		setModified();
		this.hr_tariff = v;
	}

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int v) {
		setModified();
		this.account_id = v;
	}

	public String getHr_account() {
		return hr_account;
	}

	public void setHr_account(String v) {
		setModified();
		this.hr_account = v;
	}

	public int getReplacing_id() {
		return replacing_id;
	}

	public void setReplacing_id(int v) {
		setModified();
		this.replacing_id = v;
	}

	public long getValid_from() {
		return valid_from;
	}

	public void setValid_from(long v) {
		setModified();
		this.valid_from = v;
	}

	public long getValid_until() {
		return valid_until;
	}

	public void setValid_until(long v) {
		setModified();
		this.valid_until = v;
	}

	public String getAcctunit_list() {
		return acctunit_list;
	}

	public void setAcctunit_list(String v) {
		setModified();
		this.acctunit_list = v;
	}

	public String getHr_acctunit() {
		return hr_acctunit;
	}

	public void setHr_acctunit(String v) {
		setModified();
		this.hr_acctunit = v;
	}

	public long getBlocked_by_user() {
		return blocked_by_user;
	}

	public void setBlocked_by_user(long v) {
		setModified();
		this.blocked_by_user = v;
	}

	public long getBlocked_by_admin() {
		return blocked_by_admin;
	}

	public void setBlocked_by_admin(long v) {
		setModified();
		this.blocked_by_admin = v;
	}

	public long getBlocked_by_billing() {
		return blocked_by_billing;
	}

	public void setBlocked_by_billing(long v) {
		setModified();
		this.blocked_by_billing = v;
	}

	public specific getSp() {
		return sp;
	}

	public void setSp(specific v) {
		setModified();
		this.sp = v;
	}

	/**
	 * Unlike ports in obj4_snmpdevice, this list starts null; being public, it is changed without
	 * setModified.
	 */
	public Vector<obj4_unidata> persistent;

	public String toString() {
		return "ID=" + getId() + " test=" + getIs_test()
				+ " contract_id=" + contract_id
				+ " hr_contract=" + hr_contract
				+ " tariff_id=" + tariff_id
				+ " hr_tariff=" + hr_tariff
				+ " account_id=" + account_id
				+ " hr_account=" + hr_account
				+ " replacing_id=" + replacing_id
				+ " valid_from=" + valid_from
				+ " valid_until=" + valid_until
				+ " acctunit_list=" + acctunit_list
				+ " hr_acctunit=" + hr_acctunit
				+ " blocked_by_user=" + blocked_by_user
				+ " blocked_by_admin=" + blocked_by_admin
				+ " blocked_by_billing=" + blocked_by_billing
				+ " sp=" + sp
				+ dump_specific_unidata_v();
	}

	/**
	 * Uses the same format as in obj4_report: "" when null, "\n" when empty, otherwise a leading
	 * newline and one newline-tab line per item.
	 */
	String dump_specific_unidata_v() {
		if (persistent == null)
			return "";

		String out = "\n";
		for (obj4_unidata x : persistent) {
			out += "\n\t" + x;
		}

		return out;
	}
};
