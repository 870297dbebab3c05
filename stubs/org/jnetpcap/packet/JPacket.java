// Stand-in for the unavailable jnetpcap 1.x library (capture handed on to pcap4j): raw frame bytes and header lookup.
package org.jnetpcap.packet;

public abstract class JPacket {
	private static final JScanner scanner = new JScanner();
	byte[] data = new byte[0];
	int dlt;

	public static JScanner getDefaultScanner() {
		return scanner;
	}

	/** Binds the header to this packet when the packet carries it. */
	public boolean hasHeader(JHeader header) {
		return header.bind(this);
	}
}
