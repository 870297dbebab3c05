/*
 * Carries one accounting record from a data source: either traffic counters with addresses, ports,
 * MACs and VLANs, or a per-unit record identified by au_id and direction; dump renders it as a
 * one-line debug string.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Utils;

public class DsAccountingInfo {
	public DsDataType type;
	public int frames;
	public long octets;
	public long ip_src;
	public long ip_dst;
	public int ip_proto;
	public int ip_tos;
	public int src_port;
	public int dst_port;
	public byte[] src_mac;
	public byte[] dst_mac;
	public int src_as;
	public int dst_as;
	public int vlan;
	public int vlanvlan;
	public int nas_port;
	public String nas_name;
	public String url;
	public String dpi;
	public long seq;
	public int pos;
	public int au_id;
	public int direction;

	/**
	 * When au_id is set, the record is shown by unit and direction (0 means in, anything else out)
	 * instead of by addresses; otherwise the listed protocol numbers are named and other protocols
	 * are shown as raw numbers.
	 */
	public String dump() {
		StringBuffer s = new StringBuffer();
		s.append("type=" + type);
		s.append(", pos=" + pos);
		s.append(", frames=" + frames);
		s.append(", octets=" + octets);
		if (au_id != 0) {
			s.append(", dir=" + (direction == 0 ? "in" : "out") + ", acctunit id=" + au_id);
		} else {
			switch (ip_proto) {
			// @formatter:off
			case 0x01: s.append(", ICMP");break;
			case 0x06: s.append(", TCP");break;
			case 0x11: s.append(", UDP");break;
			case 0x33: s.append(", AH");break;
			case 0x32: s.append(", ESP");break;
			case 0x59: s.append(", OSPF");break;
			case 0x2f: s.append(", GRE");break;
			case 0x73: s.append(", L2TP");break;
			case 0x02: s.append(", IGMP");break;
			// @formatter:on
			default:
				s.append(", proto=" + ip_proto);
				break;
			}
			s.append(", ip_src=" + Utils.longToString(ip_src));
			// Ports are printed only for TCP (0x06) or UDP (0x11) and only when they are non-zero;
			// for example, ip_proto 6 with src_port 80 appends :80 after the source address.
			if ((ip_proto == 0x11 || ip_proto == 0x06) && src_port != 0)
				s.append(":" + src_port);
			s.append(", ip_dst=" + Utils.longToString(ip_dst));
			if ((ip_proto == 0x11 || ip_proto == 0x06) && dst_port != 0)
				s.append(":" + dst_port);
		}
		return s.toString();
	}
}
