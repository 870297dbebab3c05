// Stand-in for the unavailable jsflow library: sFlow expanded flow sample (format 3).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

public class ExpandedFlowSampleHeader {
	private final Vector<FlowRecordHeader> records = new Vector<FlowRecordHeader>();

	ExpandedFlowSampleHeader(ByteBuffer b) {
		// sequence, source id type and index, sampling rate, pool, drops, input and output format/value
		b.position(40);
		for (int n = b.getInt(); n > 0; n--) {
			FlowRecordHeader r = new FlowRecordHeader(b);
			if (r.getRawPacketHeader() != null)
				records.add(r);
		}
	}

	/** Only the raw packet header records (format 1); other record types are skipped. */
	public Vector<FlowRecordHeader> getFlowRecords() {
		return records;
	}
}
