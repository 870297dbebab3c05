/*
 * Holds one contract record for Morphia mapping: name, type, status, parent link, web login, two
 * list strings, an external id and an email. Each of these sits behind a getter and a setter, and
 * the setter calls the inherited setModified() first. The int parent and the string hr_parent are
 * stored independently, so updating one leaves the other unchanged. toString() prints all fields
 * on one line but masks the password.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_contract extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	/**
	 * Java serialization matches a stream to this class by this fixed id.
	 */
	private static final long serialVersionUID = -3495339126724732498L;
	public static final int IDT = 7; // object type id
	public String getName() {
		return name;
	}
	public void   setName(String value) {
		setModified();
		this.name = value;
	}
	public String getContracttype() {
		return contracttype;
	}
	public void   setContracttype(String value) {
		setModified();
		this.contracttype = value;
	}
	public int    getParent() {
		return parent;
	}
	public void   setParent(int value) {
		setModified();
		this.parent = value;
	}
	public String getHr_parent() {
		return hr_parent;
	}
	public void   setHr_parent(String value)
	{
		setModified();
		this.hr_parent = value;
	}
	public String getStatus() {
		return status;
	}
	public void   setStatus(String value) {
		setModified();
		this.status = value;
	}
	public String getWeb_username() {
		return web_username;
	}
	public void   setWeb_username(String value) {
		setModified();
		this.web_username = value;
	}
	public String getWeb_password() {
		return web_password;
	}
	/**
	 * The value is kept exactly as given, and only toString() hides it.
	 */
	public void   setWeb_password(String value) {
		setModified();
		this.web_password = value;
	}
	/**
	 * account_list and acctunit_list are opaque strings here, and nothing in this class parses or
	 * checks them.
	 */
	public String getAccount_list() {
		return account_list;
	}
	public void   setAccount_list(String value) {
		setModified();
		this.account_list = value;
	}
	public String getAcctunit_list() {
		return acctunit_list;
	}
	public void   setAcctunit_list(String value) {
		setModified();
		this.acctunit_list = value;
	}
	public String getExt_id() {
		return ext_id;
	}
	public void   setExt_id(String value) {
		setModified();
		this.ext_id = value;
	}
	public String getEmail() {
		return email;
	}
	public void   setEmail(String value) {
		setModified();
		this.email = value;
	}
	@Override
	public String toString() {
		// A non-null web_password appears as "****" and a null one as "null", so the password text
		// never enters the result; every other field prints as stored.
		return new StringBuilder()
        .append("ID="           ) . append( getId())
        .append(" test="        ) . append( getIs_test())
        .append(" name="        ) . append( name)
        .append(" contracttype=") . append( contracttype)
        .append(" parent="      ) . append( parent)
        .append(" hr_parent="   ) . append( hr_parent)
        .append(" status="      ) . append( status)
        .append(" web_username=") . append( web_username)
        .append(" web_password=") . append( web_password == null ? null : "****")
        .append(" account_list=") . append( account_list)
        .append(" acctunit_list=") . append( acctunit_list)
        .append(" ext_id="      ) . append( ext_id)
        .append(" email="       ) . append( email)
        .toString();
	}
	private String name,
	               contracttype;
	/**
	 * parent is a bare int, and no code here validates it.
	 */
	private int parent;
	private String hr_parent,
	               status,
	               web_username,
	               web_password,
	               account_list,
	               acctunit_list,
	               ext_id,
	               email;
}
