// Stand-in for the unavailable jnetpcap 1.x library: one address of a capture device, as pcap4j reports it.
package org.jnetpcap;

import java.net.InetAddress;

public class PcapAddr {
	private final InetAddress addr;

	PcapAddr(InetAddress addr) {
		this.addr = addr;
	}

	/**
	 * jnetpcap returns a PcapSockAddr here, this stub an InetAddress.
	 */
	public InetAddress getAddr() {
		return addr;
	}
}
