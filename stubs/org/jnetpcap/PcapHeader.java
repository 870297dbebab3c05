// Stand-in for the unavailable jnetpcap 1.x library: capture header of a packet read through pcap4j.
package org.jnetpcap;

public class PcapHeader {
	private final long millis;

	public PcapHeader(long millis) {
		this.millis = millis;
	}

	public long timestampInMillis() {
		return millis;
	}
}
