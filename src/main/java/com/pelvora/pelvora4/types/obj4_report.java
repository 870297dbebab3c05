/*
 * Defines a stored report entity: name, class, description, last run time, sharing flag, output
 * format, output method and target, and a status text. It also carries an optional public list of
 * obj4_unidata items. Setters call setModified before writing, but the list is a plain field, so
 * changing it bypasses that call. toString appends the list through dump_specific_unidata_v.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Date;
import java.util.Vector;

// report
@Entity
public class obj4_report extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732488L;
	public static final int IDT = 16;

	private String name; // Уникальное имя отчета
	private String clazz; // Класс отчета
	private String descr; // Описание отчета
	private Date lastTime; // Время последнего запуска
	private boolean share; // Доступен для использования?
	private String format; // Формат вывода
	private int out; // Способ вывода отчета
	private String outName; // Имя файла или адрес e-mail
	private String status; // Результат и время выполнения отчета + ошибки, если

	public String getName() {
		return name;
	}

	public void setName(String v) {
		setModified();
		this.name = v;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String v) {
		setModified();
		this.clazz = v;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String v) {
		setModified();
		this.descr = v;
	}

	public Date getLastTime() {
		return lastTime;
	}

	/**
	 * Takes a raw long and wraps it in a new Date, while getLastTime returns the Date. lastTime
	 * stays null until this is first called.
	 */
	public void setLastTime(long v) {
		setModified();
		this.lastTime = new Date(v);
	}

	public boolean getShare() {
		return share;
	}

	public void setShare(boolean v) {
		setModified();
		this.share = v;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String v) {
		setModified();
		this.format = v;
	}

	public int getOut() {
		return out;
	}

	public void setOut(int v) {
		setModified();
		this.out = v;
	}

	public String getOutName() {
		return outName;
	}

	public void setOutName(String v) {
		setModified();
		this.outName = v;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String v) {
		setModified();
		this.status = v;
	}

	/**
	 * The list has no initializer, so it is null until assigned, and the dump then adds nothing.
	 */
	public Vector<obj4_unidata> data;

	public String toString() {
		return "ID=" + getId() + " test=" + getIs_test()
				+ " name=" + name
				+ " clazz=" + clazz
				+ " descr=" + descr
				+ " lastTime=" + lastTime
				+ " share=" + share
				+ " format=" + format
				+ " out=" + out
				+ " outName=" + outName
				+ " status=" + status
				+ dump_specific_unidata_v();
	}

	/**
	 * Returns "" for a null list and "\n" for an empty one. Otherwise it returns a leading newline
	 * plus one newline-tab-prefixed line per element, using each element's toString; two items
	 * give a blank line and then two indented lines.
	 */
	String dump_specific_unidata_v() {
		if (data == null)
			return "";

		String dump = "\n";
		for (obj4_unidata x : data) {
			dump += "\n\t" + x;
		}

		return dump;
	}
};
