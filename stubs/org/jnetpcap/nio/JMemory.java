// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): the kind of memory a packet is made on.
package org.jnetpcap.nio;

public enum JMemory {
	POINTER
}
