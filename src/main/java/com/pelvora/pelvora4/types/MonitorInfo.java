/*
 * Morphia entity stored in the "monitor" collection: one traffic record with addresses, ports,
 * protocol, counters and tags, keyed by id and indexed on acctunit_id. The class keeps no logic
 * beyond accessors, a one-line summary in toString and a static protocol-number-to-name lookup.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;
import com.google.code.morphia.annotations.Id;
import com.google.code.morphia.annotations.Indexed;

import java.io.Serializable;
import java.util.Date;

@Entity(value = "monitor")
public class MonitorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero and then distinct powers of two, so the nonzero values can be combined as bit flags.
	 */
	public static final int MATCH_NONE = 0;
	public static final int MATCH_SRC = 1;
	public static final int MATCH_DST = 2;
	public static final int MATCH_BOTH = 4;
	public static final int MATCH_ANY = 8;

	@Id private long id;
	@Indexed private int acctunit_id;
	private Date ts;
	private int bytes;
	private int packets;
	/**
	 * Addresses are kept as numbers and toString prints them as such, not in dotted form.
	 */
	private long ip_src;
	private long ip_dst;
	private int ip_proto;
	private int ip_tos;
	private int src_port;
	private int dst_port;
	private int ds_id;
	private String tags;
	private int direction;

	public int getAcctunit_id() {
		return acctunit_id;
	}

	public void setAcctunit_id(int acctunit_id) {
		this.acctunit_id = acctunit_id;
	}

	public Date getTs() {
		return ts;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	public int getBytes() {
		return bytes;
	}

	public void setBytes(int bytes) {
		this.bytes = bytes;
	}

	public int getPackets() {
		return packets;
	}

	public void setPackets(int packets) {
		this.packets = packets;
	}

	public long getIp_src() {
		return ip_src;
	}

	public void setIp_src(long ip_src) {
		this.ip_src = ip_src;
	}

	public long getIp_dst() {
		return ip_dst;
	}

	public void setIp_dst(long ip_dst) {
		this.ip_dst = ip_dst;
	}

	public int getIp_proto() {
		return ip_proto;
	}

	public void setIp_proto(int ip_proto) {
		this.ip_proto = ip_proto;
	}

	public int getIp_tos() {
		return ip_tos;
	}

	public void setIp_tos(int ip_tos) {
		this.ip_tos = ip_tos;
	}

	public int getSrc_port() {
		return src_port;
	}

	public void setSrc_port(int src_port) {
		this.src_port = src_port;
	}

	public int getDst_port() {
		return dst_port;
	}

	public void setDst_port(int dst_port) {
		this.dst_port = dst_port;
	}

	public int getDs_id() {
		return ds_id;
	}

	public void setDs_id(int ds_id) {
		this.ds_id = ds_id;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	@Override
	public String toString() {
		// Builds the summary in a fixed order; ts and direction are never printed.
		StringBuffer s = new StringBuffer();
		s.append("acctunit_id=" + acctunit_id);
		s.append(", packets=" + packets);
		s.append(", bytes=" + bytes);
		s.append(", " + getProtocolName(ip_proto));
		s.append(", ip_src=" + ip_src);
		// Ports appear only for protocols 17 and 6 and only when nonzero, e.g. proto 6 with
		// src_port 80 prints the source as its number followed by ":80".
		if ((ip_proto == 17 || ip_proto == 6) && src_port != 0) s.append(":" + src_port);
		s.append(", ip_dst=" + ip_dst);
		if ((ip_proto == 17 || ip_proto == 6) && dst_port != 0) s.append(":" + dst_port);
		s.append(", ds_id=" + ds_id);
		
		// The tags part is added only when tags is not null.
		if (tags != null) s.append(", tags="+tags);
		
		return s.toString();
	}
	
	/**
	 * Maps five protocol numbers to short names and anything else to "proto=" plus the number,
	 * e.g. 50 gives "proto=50".
	 */
	public static String getProtocolName(int proto_id) {
		String t = "";
		switch (proto_id) {
		case 17: t = "UDP"; break;
		case 6: t = "TCP"; break;
		case 1: t = "ICMP"; break;
		case 47: t = "GRE"; break;
		case 89: t = "OSPF"; break;
		default: t = "proto="+proto_id; break;
		}
		return t;
	}
}
