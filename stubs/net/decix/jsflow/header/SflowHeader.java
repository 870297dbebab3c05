// Stand-in for the unavailable jsflow library: an sFlow v5 datagram (XDR, big-endian) and its samples.
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

public class SflowHeader {
	private final Vector<SampleDataHeader> samples = new Vector<SampleDataHeader>();

	public static SflowHeader parse(byte[] data) throws HeaderParseException {
		try {
			return new SflowHeader(ByteBuffer.wrap(data));
		} catch (RuntimeException e) {
			throw new HeaderParseException("Truncated sFlow datagram: " + e);
		}
	}

	private SflowHeader(ByteBuffer b) throws HeaderParseException {
		int version = b.getInt();
		if (version != 5)
			throw new HeaderParseException("Not sFlow v5: " + version);
		int addrType = b.getInt();
		// agent address (none, IPv4 or IPv6), sub-agent id, sequence number, uptime
		b.position(b.position() + (addrType == 2 ? 16 : addrType == 1 ? 4 : 0) + 12);
		for (int n = b.getInt(); n > 0; n--)
			samples.add(new SampleDataHeader(b));
	}

	public Vector<SampleDataHeader> getSampleDataHeaders() {
		return samples;
	}

	static long u32(ByteBuffer b) {
		return b.getInt() & 0xffffffffL;
	}

	/** Reads a length word and returns that many following bytes as a buffer of their own. */
	static ByteBuffer opaque(ByteBuffer b) {
		int len = b.getInt();
		ByteBuffer s = b.slice();
		s.limit(len);
		b.position(b.position() + len);
		return s;
	}
}
