/*
 * Represents an SNMP-managed device entity: name, address as a long, model, protocol version,
 * enabled flag and description. It also holds a community string and the SNMPv3 user, algorithms
 * and passwords, plus a public ports list of obj4_unidata items. Setters call setModified before
 * assigning, while ports is written directly. toString prints the fields with the three secrets
 * masked, then the ports via dump_specific_unidata_v.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Vector;

// snmpdevice
@Entity
public class obj4_snmpdevice extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732484L;
	public static final int IDT = 20;

	private String name; // Имя устройства
	private long ipaddr; // IP адрес
	private String devicetype; // Модель устройства
	/**
	 * version is a bare int; nothing here restricts its value or ties it to which credential
	 * fields are filled.
	 */
	private int version; // Версия протокола SNMP
	private boolean enabled; // Устройство включено?
	private String description; // Описание устройства
	/**
	 * community and the two SNMPv3 passwords sit in plain fields; toString masks their values.
	 */
	private String community; // SNMP community
	/**
	 * v3username and both algorithm names are printed in clear by toString.
	 */
	private String v3username; // SNMPv3 username
	private String auth_algorithm; // Аутентификационный алгоритм SNMPv3
	private String auth_password; // Пароль для аутентификации SNMPv3
	private String privacy_algorithm; // Алгоритм приватности SNMPv3
	private String privacy_password; // Пароль приватности SNMPv3

	public String getName() {
		return name;
	}

	public void setName(String v) {
		setModified();
		this.name = v;
	}

	public long getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(long v) {
		setModified();
		this.ipaddr = v;
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String v) {
		setModified();
		this.devicetype = v;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int v) {
		setModified();
		this.version = v;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean v) {
		setModified();
		this.enabled = v;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String v) {
		setModified();
		this.description = v;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String v) {
		setModified();
		this.community = v;
	}

	public String getV3username() {
		return v3username;
	}

	public void setV3username(String v) {
		setModified();
		this.v3username = v;
	}

	public String getAuth_algorithm() {
		return auth_algorithm;
	}

	public void setAuth_algorithm(String v) {
		setModified();
		this.auth_algorithm = v;
	}

	public String getAuth_password() {
		return auth_password;
	}

	public void setAuth_password(String v) {
		setModified();
		this.auth_password = v;
	}

	public String getPrivacy_algorithm() {
		return privacy_algorithm;
	}

	public void setPrivacy_algorithm(String v) {
		setModified();
		this.privacy_algorithm = v;
	}

	public String getPrivacy_password() {
		return privacy_password;
	}

	public void setPrivacy_password(String v) {
		setModified();
		this.privacy_password = v;
	}

	/**
	 * The list is created empty with the object, so it stays non-null unless code assigns null.
	 * Because it is public, adding ports skips setModified.
	 */
	public Vector<obj4_unidata> ports = new Vector<obj4_unidata>();

	public String toString() {
		// When a secret is unset, the mask passes a null constant, which concatenation prints as
		// "null". Any non-null value, even an empty string, prints "***".
		return "ID=" + getId() + " test=" + getIs_test()
				+ " name=" + name
				+ " ipaddr=" + ipaddr
				+ " devicetype=" + devicetype
				+ " version=" + version
				+ " enabled=" + enabled
				+ " description=" + description
				+ " community=" + (community == null ? null : "***")
				+ " v3username=" + v3username
				+ " auth_algorithm=" + auth_algorithm
				+ " auth_password=" + (auth_password == null ? null : "***")
				+ " privacy_algorithm=" + privacy_algorithm
				+ " privacy_password=" + (privacy_password == null ? null : "***")
				+ dump_specific_unidata_v();
	}

	/**
	 * The null check only matters if ports was reassigned, and an empty list yields a single "\n".
	 */
	String dump_specific_unidata_v() {
		if (ports == null)
			return "";

		String out = "\n";
		for (obj4_unidata x : ports) {
			out += "\n\t" + x;
		}

		return out;
	}
};
