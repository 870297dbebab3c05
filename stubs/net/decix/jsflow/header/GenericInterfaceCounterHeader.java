// Stand-in for the unavailable jsflow library: sFlow generic interface counters (counter format 1).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

public class GenericInterfaceCounterHeader {
	private final long ifIndex, ifDirection, inUcast, inMulticast, inBroadcast, inErrors,
			outUcast, outMulticast, outBroadcast, outErrors;

	GenericInterfaceCounterHeader(ByteBuffer b) {
		ifIndex = SflowHeader.u32(b);
		b.position(16); // ifType, ifSpeed
		ifDirection = SflowHeader.u32(b);
		b.position(32); // ifStatus, ifInOctets
		inUcast = SflowHeader.u32(b);
		inMulticast = SflowHeader.u32(b);
		inBroadcast = SflowHeader.u32(b);
		b.getInt(); // ifInDiscards
		inErrors = SflowHeader.u32(b);
		b.position(64); // ifInUnknownProtos, ifOutOctets
		outUcast = SflowHeader.u32(b);
		outMulticast = SflowHeader.u32(b);
		outBroadcast = SflowHeader.u32(b);
		b.getInt(); // ifOutDiscards
		outErrors = SflowHeader.u32(b);
	}

	public long getIfIndex() {
		return ifIndex;
	}

	public long getIfDirection() {
		return ifDirection;
	}

	public long getIfInUcastPkts() {
		return inUcast;
	}

	public long getIfInMulticastPkts() {
		return inMulticast;
	}

	public long getIfInBroadcastPkts() {
		return inBroadcast;
	}

	public long getIfInErrors() {
		return inErrors;
	}

	public long getIfOutUcastPkts() {
		return outUcast;
	}

	public long getIfOutMulticastPkts() {
		return outMulticast;
	}

	public long getIfOutBroadcastPkts() {
		return outBroadcast;
	}

	public long getIfOutErrors() {
		return outErrors;
	}
}
