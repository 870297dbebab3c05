/*
 * Fixed set of accounting data kinds, each pairing a number with a description; toString joins
 * them, so RADIUS prints as "RADIUS acct info impl.1/5".
 */
package com.pelvora.pelvora4.datasource;

public class DsDataType {
	/**
	 * DsMatchResult compares types with ==, so records must carry these shared instances.
	 */
	public static final DsDataType NETFLOW5 = new DsDataType(1, "Cisco Netflow v.5 impl.1");
	public static final DsDataType PCAP = new DsDataType(2, "JNetPcap Local Pcap impl.1");
	public static final DsDataType RAGENT = new DsDataType(3, "Remote agent impl.1");
	public static final DsDataType SNMP = new DsDataType(4, "SNMP switchport info impl.1");
	public static final DsDataType RADIUS = new DsDataType(5, "RADIUS acct info impl.1");

	public int version;
	public String name;

	public DsDataType(int ver, String n) {
		version = ver;
		name = n;
	}

	@Override
	public String toString() {
		return name + "/" + version;
	}

}
