// Stand-in for the unavailable jsflow library: one sFlow sample (enterprise 0 formats 3 and 4 decoded).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

public class SampleDataHeader {
	private final int format;
	private ExpandedFlowSampleHeader flowSample;
	private ExpandedCounterSampleHeader counterSample;

	SampleDataHeader(ByteBuffer b) {
		format = b.getInt(); // enterprise << 12 | format, so equal to the format for enterprise 0
		ByteBuffer d = SflowHeader.opaque(b);
		if (format == 3)
			flowSample = new ExpandedFlowSampleHeader(d);
		else if (format == 4)
			counterSample = new ExpandedCounterSampleHeader(d);
	}

	public int getSampleDataFormat() {
		return format;
	}

	public ExpandedFlowSampleHeader getExpandedFlowSampleHeader() {
		return flowSample;
	}

	public ExpandedCounterSampleHeader getExpandedCounterSampleHeader() {
		return counterSample;
	}
}
