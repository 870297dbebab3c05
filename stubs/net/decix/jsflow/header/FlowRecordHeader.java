// Stand-in for the unavailable jsflow library: sFlow flow record, decoding the raw packet header (format 1).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

public class FlowRecordHeader {
	private RawPacketHeader raw;

	FlowRecordHeader(ByteBuffer b) {
		int format = b.getInt();
		ByteBuffer d = SflowHeader.opaque(b);
		if (format == 1)
			raw = new RawPacketHeader(d);
	}

	public RawPacketHeader getRawPacketHeader() {
		return raw;
	}

	public static class RawPacketHeader {
		private final int protocol;
		private final MacHeader mac;

		RawPacketHeader(ByteBuffer b) {
			protocol = b.getInt();
			b.position(12); // frame length, stripped bytes
			mac = new MacHeader(SflowHeader.opaque(b));
		}

		public int getHeaderProtocol() {
			return protocol;
		}

		/** The first 12 header bytes read as Ethernet addresses (header protocol 1). */
		public MacHeader getMacHeader() {
			return mac;
		}
	}

	public static class MacHeader {
		private final long destination, source;

		MacHeader(ByteBuffer b) {
			destination = (b.getShort() & 0xffffL) << 32 | SflowHeader.u32(b);
			source = (b.getShort() & 0xffffL) << 32 | SflowHeader.u32(b);
		}

		public long getDestination() {
			return destination;
		}

		public long getSource() {
			return source;
		}
	}
}
