// Stand-in for the unavailable jnetpcap 1.x library: capture counters, filled by Pcap.stats from pcap4j.
package org.jnetpcap;

public class PcapStat {
	long recv;
	long drop;

	public long getRecv() {
		return recv;
	}

	public long getDrop() {
		return drop;
	}
}
