// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): UDP ports from the raw bytes.
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;

public class Udp extends JHeader {
	public Udp() {
		super(17, 8);
	}

	public int source() {
		return u16(0);
	}

	public int destination() {
		return u16(2);
	}
}
