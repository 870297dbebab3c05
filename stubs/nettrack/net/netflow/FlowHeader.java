// Stand-in for the unavailable nettrack NetFlow library: the NetFlow datagram header (v5 layout).
package nettrack.net.netflow;

import nettrack.util.ByteUtil;

public class FlowHeader {
	private final int version, count;
	private final long flowSequence;

	public FlowHeader(byte[] d, int o) {
		version = ByteUtil.getUShort(d, o);
		count = ByteUtil.getUShort(d, o + 2);
		flowSequence = ByteUtil.getULong(d, o + 16);
	}

	public int getVersion() {
		return version;
	}

	public int getCount() {
		return count;
	}

	public long getFlowSequence() {
		return flowSequence;
	}
}
