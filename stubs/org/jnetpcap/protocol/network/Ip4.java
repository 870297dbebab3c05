// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): IPv4 header fields from the raw bytes.
package org.jnetpcap.protocol.network;

import org.jnetpcap.packet.JHeader;

public class Ip4 extends JHeader {
	public Ip4() {
		super(0, 20);
	}

	public int tos() {
		return u8(1);
	}

	public int length() {
		return u16(2);
	}

	public int type() {
		return u8(9);
	}

	public byte[] source() {
		return bytes(12, 4);
	}

	public byte[] destination() {
		return bytes(16, 4);
	}

	public int sourceToInt() {
		return u16(12) << 16 | u16(14);
	}

	public int destinationToInt() {
		return u16(16) << 16 | u16(18);
	}
}
