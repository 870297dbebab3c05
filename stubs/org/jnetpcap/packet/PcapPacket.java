// Stand-in for the unavailable jnetpcap 1.x library: a packet read by Pcap.nextEx from pcap4j.
package org.jnetpcap.packet;

import org.jnetpcap.PcapHeader;
import org.jnetpcap.nio.JMemory;

public class PcapPacket extends JPacket {
	private PcapHeader header;

	public PcapPacket(JMemory type) {
	}

	public PcapPacket(PcapPacket src) {
		fill(src.data.clone(), src.dlt, src.header);
	}

	/** Called by Pcap.nextEx with the frame bytes and the link type of the handle. */
	public void fill(byte[] data, int dlt, PcapHeader header) {
		this.data = data;
		this.dlt = dlt;
		this.header = header;
	}

	public PcapHeader getCaptureHeader() {
		return header;
	}
}
