// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): finds the IPv4 header,
// or the transport header after it, in the raw frame bytes and reads fields from there.
package org.jnetpcap.packet;

import java.util.Arrays;

public abstract class JHeader {
	private final int proto;
	private final int min;
	private byte[] data;
	private int off;

	/** proto 0 is the IPv4 header itself, otherwise the IP protocol of the header after it; min is its least length. */
	protected JHeader(int proto, int min) {
		this.proto = proto;
		this.min = min;
	}

	boolean bind(JPacket p) {
		byte[] d = p.data;
		// Ethernet (1) and Linux cooked (113) end with the EtherType; any other link type is taken as raw IP.
		int o = p.dlt == 1 ? 14 : p.dlt == 113 ? 16 : 0;
		if (o > 0 && d.length > o && u16(d, o - 2) == 0x8100)
			o += 4;
		if (d.length < o + 20 || (o > 0 && u16(d, o - 2) != 0x800) || (d[o] & 0xF0) != 0x40)
			return false;
		if (proto != 0) {
			// Only the first fragment carries the transport header.
			if ((d[o + 9] & 0xFF) != proto || (u16(d, o + 6) & 0x1FFF) != 0)
				return false;
			o += (d[o] & 0x0F) * 4;
		}
		if (d.length < o + min)
			return false;
		data = d;
		off = o;
		return true;
	}

	private static int u16(byte[] d, int i) {
		return (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
	}

	protected int u8(int i) {
		return data[off + i] & 0xFF;
	}

	protected int u16(int i) {
		return u16(data, off + i);
	}

	protected byte[] bytes(int i, int n) {
		return Arrays.copyOfRange(data, off + i, off + i + n);
	}
}
