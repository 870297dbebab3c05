// Stand-in for the unavailable jnetpcap 1.x library: holds the filter that Pcap.compile gets from pcap4j.
package org.jnetpcap;

import org.pcap4j.core.BpfProgram;

public class PcapBpfProgram {
	BpfProgram program;
}
