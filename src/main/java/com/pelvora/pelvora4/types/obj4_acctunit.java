/*
 * Holds one account-unit record as plain properties behind getters and setters, and Morphia maps
 * it through @Entity. Every setter calls the inherited setModified() before it stores its value.
 * Changes made through a setter therefore pass that hook, while direct writes to the public
 * service_cache array do not. Each numeric id, such as owning_contract or profile, sits beside a
 * separate hr_ string, and no setter keeps the two in step. toString() renders every stored field
 * except service_cache as one line of name=value pairs.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_acctunit extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	/**
	 * Java serialization matches a stream to this class by this id, so changing it stops earlier
	 * serialized instances from loading.
	 */
	private static final long serialVersionUID = -3495339126724732500L;
	public static final int IDT = 2; // object type id
	public String getUnittype() {
		return unittype;
	}
	public void   setUnittype(String value) {
		setModified();
		this.unittype = value;
	}
	public long   getIp() {
		return ip;
	}
	/**
	 * ip is a plain long with no range check, and toString() prints it as the raw number.
	 */
	public void   setIp(long value) {
		setModified();
		this.ip = value;
	}
	public int    getMaskbits() {
		return maskbits;
	}
	/**
	 * maskbits is stored as given, and nothing here bounds it or ties it to ip.
	 */
	public void   setMaskbits(int value) {
		setModified();
		this.maskbits = value;
	}
	public int    getOwning_contract() {
		return owning_contract;
	}
	public void   setOwning_contract(int value) {
		setModified();
		this.owning_contract = value;
	}
	public String getHr_owning_contract() {
		return hr_owning_contract;
	}
	public void   setHr_owning_contract(String value) {
		setModified();
		this.hr_owning_contract = value;
	}
	public boolean  getDynamicip() {
		return dynamicip;
	}
	public void   setDynamicip(boolean value) {
		setModified();
		this.dynamicip = value;
	}
	public boolean  getReverseacct() {
		return reverseacct;
	}
	public void   setReverseacct(boolean value) {
		setModified();
		this.reverseacct = value;
	}
	public long   getLastactive() {
		return lastactive;
	}
	public void   setLastactive(long value) {
		setModified();
		this.lastactive = value;
	}
	public int    getProfile() {
		return profile;
	}
	public void   setProfile(int value) {
		setModified();
		this.profile = value;
	}
	public String getHr_profile() {
		return hr_profile;
	}
	public void   setHr_profile(String value) {
		setModified();
		this.hr_profile = value;
	}
	public String getMacaddr() {
		return macaddr;
	}
	public void   setMacaddr(String value) {
		setModified();
		this.macaddr = value;
	}
	public String getProperty() {
		return property;
	}
	public void   setProperty(String value) {
		setModified();
		this.property = value;
	}
	public int[] getService_cache() {
		return service_cache;
	}
	/**
	 * Stores the caller's array reference itself, so later writes into that array change this
	 * object without another setModified() call.
	 */
	public void   setService_cache(int[] value) {
		setModified();
		this.service_cache = value;
	}
	public long   getWhen_blocked() {
		return when_blocked;
	}
	public void   setWhen_blocked(long value) {
		setModified();
		this.when_blocked = value;
	}
	@Override
	public String toString() {
		// Prints fields in a fixed order after the inherited id and test flag; null strings print
		// as "null", and service_cache is left out.
		return new StringBuilder()
        .append("ID="              ) . append( getId())
        .append(" test="           ) . append( getIs_test())
        .append(" unittype="       ) . append( unittype             )
        .append(" ip="             ) . append( ip                   )
        .append(" maskbits="       ) . append( maskbits             )
        .append(" owning_contract=") . append( owning_contract      )
        .append(" hr_owning_contract=") . append( hr_owning_contract)
        .append(" dynamicip="      ) . append( dynamicip            )
        .append(" reverseacct="    ) . append( reverseacct          )
        .append(" lastactive="     ) . append( lastactive           )
        .append(" profile="        ) . append( profile              )
        .append(" hr_profile="     ) . append( hr_profile           )
        .append(" macaddr="        ) . append( macaddr              )
        .append(" property="       ) . append( property ) // String
        .append(" when_blocked="   ) . append( when_blocked         )
        .toString();
	}
	private String unittype;
	private long   ip,
	               lastactive,
	               when_blocked;
	private int    maskbits,
	               owning_contract,
	               profile;
	private String hr_owning_contract,
	               hr_profile,
	               macaddr,
	               property;
	private boolean dynamicip,
	               reverseacct;
	/**
	 * Starts as a zeroed 32-slot array. Because it is transient, Java serialization skips it, and
	 * an instance restored that way has it null, since field initializers do not run on
	 * deserialization.
	 */
	public transient int[] service_cache = new int[32];
}
