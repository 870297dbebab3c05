/*
 * Holds one pool configuration record for Morphia mapping. It stores an enable flag, a name, a
 * begin/end range, excluded and relays strings, a cgroup number and a use_radius flag. It also
 * stores gateway, mask, ip_dns1 to ip_dns3, ip_wins1 and ip_wins2 addresses, a domain and a usage
 * string. Addresses are kept as long values and strings as opaque text, and no method here parses
 * or validates them. Each setter calls the inherited setModified() before storing, and toString()
 * prints every field, with addresses as raw numbers.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_dhcppool extends obj4 {
	public static final String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732482L;
	public static final int IDT = 22; // object type id
	public boolean getEnabled() {
		return enabled;
	}
	public void   setEnabled(boolean value) {
		setModified();
		this.enabled = value;
	}
	public String getName() {
		return name;
	}
	public void   setName(String value) {
		setModified();
		this.name = value;
	}
	public long   getRange_begin() {
		return range_begin;
	}
	/**
	 * range_begin and range_end are set independently, and nothing enforces begin <= end, so a
	 * reversed range is stored as given.
	 */
	public void   setRange_begin(long value) {
		setModified();
		this.range_begin = value;
	}
	public long   getRange_end() {
		return range_end;
	}
	public void   setRange_end(long value) {
		setModified();
		this.range_end = value;
	}
	public String getExcluded() {
		return excluded;
	}
	/**
	 * excluded and relays are free-form strings, and no parsing happens in this class.
	 */
	public void   setExcluded(String value) {
		setModified();
		this.excluded = value;
	}
	public String getPolicy() {
		return policy;
	}
	public void   setPolicy(String value) {
		setModified();
		this.policy = value;
	}
	public int    getCgroup() {
		return cgroup;
	}
	/**
	 * cgroup holds an int, not an object reference.
	 */
	public void   setCgroup(int value) {
		setModified();
		this.cgroup = value;
	}
	public boolean getUse_radius() {
		return use_radius;
	}
	public void   setUse_radius(boolean value) {
		setModified();
		this.use_radius = value;
	}
	public String getRelays() {
		return relays;
	}
	public void   setRelays(String value) {
		setModified();
		this.relays = value;
	}
	public long   getIp_gateway() {
		return ip_gateway;
	}
	public void   setIp_gateway(long value) {
		setModified();
		this.ip_gateway = value;
	}
	public long   getIp_mask() {
		return ip_mask;
	}
	/**
	 * ip_mask is a separate long and is not derived from range_begin or range_end.
	 */
	public void   setIp_mask(long value) {
		setModified();
		this.ip_mask = value;
	}
	public long   getIp_dns1() {
		return ip_dns1;
	}
	public void   setIp_dns1(long value) {
		setModified();
		this.ip_dns1 = value;
	}
	public long   getIp_dns2() {
		return ip_dns2;
	}
	public void   setIp_dns2(long value) {
		setModified();
		this.ip_dns2 = value;
	}
	public long   getIp_dns3() {
		return ip_dns3;
	}
	public void   setIp_dns3(long value) {
		setModified();
		this.ip_dns3 = value;
	}
	public String getIp_domain() {
		return ip_domain;
	}
	public void   setIp_domain(String value) {
		setModified();
		this.ip_domain = value;
	}
	public long   getIp_wins1() {
		return ip_wins1;
	}
	public void   setIp_wins1(long value) {
		setModified();
		this.ip_wins1 = value;
	}
	public long   getIp_wins2() {
		return ip_wins2;
	}
	public void   setIp_wins2(long value) {
		setModified();
		this.ip_wins2 = value;
	}
	public String getPool_usage() {
		return pool_usage;
	}
	public void   setPool_usage(String value) {
		setModified();
		this.pool_usage = value;
	}
	@Override
	public String toString() {
		// Output order follows the getters, not the field declarations below, so a new field
		// appears in the result only if it is added to this chain by hand.
		return new StringBuilder()
        .append("ID="          ) . append( getId())
        .append(" test="       ) . append( getIs_test())
        .append(" enabled="    ) . append( enabled)
        .append(" name="       ) . append( name)
        .append(" range_begin=") . append( range_begin)
        .append(" range_end="  ) . append( range_end)
        .append(" excluded="   ) . append( excluded)
        .append(" policy="     ) . append( policy)
        .append(" cgroup="     ) . append( cgroup)
        .append(" use_radius=" ) . append( use_radius)
        .append(" relays="     ) . append( relays)
        .append(" ip_gateway=" ) . append( ip_gateway)
        .append(" ip_mask="    ) . append( ip_mask)
        .append(" ip_dns1="    ) . append( ip_dns1)
        .append(" ip_dns2="    ) . append( ip_dns2)
        .append(" ip_dns3="    ) . append( ip_dns3)
        .append(" ip_domain="  ) . append( ip_domain)
        .append(" ip_wins1="   ) . append( ip_wins1)
        .append(" ip_wins2="   ) . append( ip_wins2)
        .append(" pool_usage=" ) . append( pool_usage)
        .toString();
	}
	/**
	 * Fields are grouped by type and take the primitive defaults: false flags, 0 for addresses and
	 * cgroup, and null strings.
	 */
	private boolean enabled, use_radius;
	private String name, excluded, policy, relays, ip_domain, pool_usage;
	private long range_begin, range_end, ip_gateway, ip_mask, ip_dns1, ip_dns2, ip_dns3, ip_wins1, ip_wins2;
	private int cgroup;
}
