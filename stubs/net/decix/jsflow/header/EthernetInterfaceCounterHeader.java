// Stand-in for the unavailable jsflow library: sFlow ethernet interface counters (counter format 2).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

public class EthernetInterfaceCounterHeader {
	private final long lateCollisions, excessiveCollisions;

	EthernetInterfaceCounterHeader(ByteBuffer b) {
		b.position(24); // alignment, FCS, single, multiple, SQE test errors, deferred transmissions
		lateCollisions = SflowHeader.u32(b);
		excessiveCollisions = SflowHeader.u32(b);
	}

	public long getDot3StatsLateCollisions() {
		return lateCollisions;
	}

	public long getDot3StatsExcessiveCollisions() {
		return excessiveCollisions;
	}
}
