/*
 * Stores a subnet entity: name, description, type, network address as a long, mask bit count, and
 * first and last address. Setters call setModified and store each value exactly as given.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

// subnet
@Entity
public class obj4_subnet extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732487L;
	public static final int IDT = 19;

	private String name; // Имя подсети
	private String description; // Описание подсети
	private String subnettype; // Тип подсети
	/**
	 * ip, maskbits, ip_start and ip_end are set independently. No setter derives the range from ip
	 * and maskbits or checks that maskbits is in range, so callers must keep all four consistent.
	 */
	private long ip; // IP подсети
	private int maskbits; // Количество бит в маске
	private long ip_start; // первый IP в подсети
	private long ip_end; // последний IP в подсети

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

	public String getSubnettype() {
		return subnettype;
	}

	public void setSubnettype(String v) {
		setModified();
		this.subnettype = v;
	}

	public long getIp() {
		return ip;
	}

	public void setIp(long v) {
		setModified();
		this.ip = v;
	}

	public int getMaskbits() {
		return maskbits;
	}

	public void setMaskbits(int v) {
		setModified();
		this.maskbits = v;
	}

	public long getIp_start() {
		return ip_start;
	}

	public void setIp_start(long v) {
		setModified();
		this.ip_start = v;
	}

	public long getIp_end() {
		return ip_end;
	}

	public void setIp_end(long v) {
		setModified();
		this.ip_end = v;
	}

	public String toString() {
		// Addresses print as raw decimal longs rather than in dotted form.
		return "ID=" + getId() + " test=" + getIs_test()
				+ " name=" + name
				+ " description=" + description
				+ " subnettype=" + subnettype
				+ " ip=" + ip
				+ " maskbits=" + maskbits
				+ " ip_start=" + ip_start
				+ " ip_end=" + ip_end;
	}

};
