// Stand-in for the unavailable jnetpcap 1.x library: thrown when a read reaches a pcap4j handle that is closed.
package org.jnetpcap;

public class PcapClosedException extends IllegalStateException {
}
