// Stand-in for the unavailable jsflow library: sFlow expanded counter sample (format 4).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

public class ExpandedCounterSampleHeader {
	private final long sourceIdIndex;
	private final Vector<CounterRecordHeader> records = new Vector<CounterRecordHeader>();

	ExpandedCounterSampleHeader(ByteBuffer b) {
		b.position(8); // sequence, source id type
		sourceIdIndex = SflowHeader.u32(b);
		for (int n = b.getInt(); n > 0; n--)
			records.add(new CounterRecordHeader(b));
	}

	public long getSourceIDIndex() {
		return sourceIdIndex;
	}

	public Vector<CounterRecordHeader> getCounterRecords() {
		return records;
	}
}
