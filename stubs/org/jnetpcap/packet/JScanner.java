// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j). JHeader reads the fixed
// IPv4/TCP/UDP layouts, so there are no heuristics to switch and nothing to reload.
package org.jnetpcap.packet;

public class JScanner {
	public static void heuristicCheck(int id, boolean enable) {
	}

	public void reloadAll() {
	}
}
