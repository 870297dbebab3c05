/*
 * Describes a network access server entry persisted as a Morphia entity: name, address as a long,
 * RADIUS secret, enabled flag, type and subtype, last-activity time and an accounting switch.
 * Every setter calls setModified before assigning, so the inherited state records each change, and
 * toString hides the secret.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

// nas
@Entity
public class obj4_nas extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732485L;
	/**
	 * IDT is a per-type constant, and each entity class in this package declares a different
	 * value.
	 */
	public static final int IDT = 21;

	private String name; // Имя
	private long ipaddr; // IP адрес
	private String secret; // RADIUS secret
	private boolean enabled; // Включен?
	private String type; // Тип оборудования
	private String subtype; // Подтип оборудования
	/**
	 * Because the field is transient, Java serialization skips it, so a deserialized copy reads 0
	 * until setLastactive is called.
	 */
	private transient long lastactive; // Время последней активности
	private boolean disable_accounting; // Отключить подсчет трафика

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

	public String getSecret() {
		return secret;
	}

	public void setSecret(String v) {
		setModified();
		this.secret = v;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean v) {
		setModified();
		this.enabled = v;
	}

	public String getType() {
		return type;
	}

	public void setType(String v) {
		setModified();
		this.type = v;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String v) {
		setModified();
		this.subtype = v;
	}

	public long getLastactive() {
		return lastactive;
	}

	public void setLastactive(long v) {
		setModified();
		this.lastactive = v;
	}

	public boolean getDisable_accounting() {
		return disable_accounting;
	}

	public void setDisable_accounting(boolean v) {
		setModified();
		this.disable_accounting = v;
	}

	/**
	 * This output masks the RADIUS secret, showing only whether one is set.
	 */
	public String toString() {
		// An empty secret still shows as ***, and only a null secret prints as null.
		return "ID=" + getId() + " test=" + getIs_test()
				+ " name=" + name
				+ " ipaddr=" + ipaddr
				+ " secret=" + (secret == null ? "null" : "***")
				+ " enabled=" + enabled
				+ " type=" + type
				+ " subtype=" + subtype
				+ " lastactive=" + lastactive
				+ " disable_accounting=" + disable_accounting;
	}

};
