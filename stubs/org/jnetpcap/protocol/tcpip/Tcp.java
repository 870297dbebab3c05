// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): TCP ports from the raw bytes.
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;

public class Tcp extends JHeader {
	public Tcp() {
		super(6, 20);
	}

	public int source() {
		return u16(0);
	}

	public int destination() {
		return u16(2);
	}
}
