/*
 * Defines a tariff entity: pricing class name, name, description, availability, period and service
 * types, a replacement tariff id with readable text, and a lock flag. It also holds a public data
 * list of obj4_unidata and a profile id with readable text. Setters call setModified first, but
 * data is edited directly. toString prints the fields and splices the list dump in before the
 * profile fields.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Vector;

// tariff
@Entity
public class obj4_tariff extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732495L;
	public static final int IDT = 10;

	/**
	 * classname is kept as text, and this class never loads or checks it.
	 */
	private String classname; // Класс для расчёта стоимости
	private String name; // Имя
	private String description; // Описание
	private String status; // Доступность
	private String periodtype; // Период действия
	private String servicetype; // Тип услуги
	/**
	 * replacement_id and hr_replacement are set separately and are not kept in sync here.
	 */
	private int replacement_id; // Взамен
	private String hr_replacement; // Взамен (читаемое)
	private boolean locked; // Заблокирован?

	public String getClassname() {
		return classname;
	}

	public void setClassname(String v) {
		setModified();
		this.classname = v;
	}

	public String getName() {
		return name;
	}

	public void setName(String v) {
		setModified();
		this.name = v;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String v) {
		setModified();
		this.description = v;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String v) {
		setModified();
		this.status = v;
	}

	public String getPeriodtype() {
		return periodtype;
	}

	public void setPeriodtype(String v) {
		setModified();
		this.periodtype = v;
	}

	public String getServicetype() {
		return servicetype;
	}

	public void setServicetype(String v) {
		setModified();
		this.servicetype = v;
	}

	public int getReplacement_id() {
		return replacement_id;
	}

	public void setReplacement_id(int v) {
		setModified();
		this.replacement_id = v;
	}

	public String getHr_replacement() {
		return hr_replacement;
	}

	public void setHr_replacement(String v) {
		setModified();
		this.hr_replacement = v;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean v) {
		setModified();
		this.locked = v;
	}

	/**
	 * Public list with no setter, so changes to it do not call setModified. Empty at first, so a
	 * store that writes nothing for an empty list (MongoDB) loads it back empty, not null.
	 */
	public Vector<obj4_unidata> data = new Vector<obj4_unidata>();
	/**
	 * profile_id and hr_profile, like the replacement pair, must be set together by the caller.
	 */
	private int profile_id; // id профиля
	private String hr_profile; // Профиль читаемый

	public int getProfile_id() {
		return profile_id;
	}

	public void setProfile_id(int v) {
		setModified();
		this.profile_id = v;
	}

	public String getHr_profile() {
		return hr_profile;
	}

	public void setHr_profile(String v) {
		setModified();
		this.hr_profile = v;
	}

	public String toString() {
		// Because the dump sits mid-string, profile_id and hr_profile land after the list. With
		// empty data, the output ends "...locked=false", then a newline, then " profile_id=0
		// hr_profile=null".
		return "ID=" + getId() + " test=" + getIs_test()
				+ " classname=" + classname
				+ " name=" + name
				+ " description=" + description
				+ " status=" + status
				+ " periodtype=" + periodtype
				+ " servicetype=" + servicetype
				+ " replacement_id=" + replacement_id
				+ " hr_replacement=" + hr_replacement
				+ " locked=" + locked
				+ dump_specific_unidata_v()
				+ " profile_id=" + profile_id
				+ " hr_profile=" + hr_profile;
	}

	/**
	 * Uses the same format as the other dump methods; since data starts empty, a fresh tariff
	 * yields just "\n".
	 */
	String dump_specific_unidata_v() {
		if (data == null)
			return "";

		String out = "\n";
		for (obj4_unidata x : data) {
			out += "\n\t" + x;
		}

		return out;
	}
};
