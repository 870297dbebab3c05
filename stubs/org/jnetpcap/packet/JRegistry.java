// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j). JHeader reads the fixed
// IPv4/TCP/UDP layouts, so there are no protocol bindings to reset.
package org.jnetpcap.packet;

public class JRegistry {
	public static void resetBindings(int id) {
	}
}
