// Stand-in for the unavailable nettrack NetFlow library: one 48-byte NetFlow v5 flow record.
package nettrack.net.netflow;

import nettrack.util.ByteUtil;

public class V5Flow extends Flow {
	private final long srcAddr, dstAddr, dPkts, dOctets;
	private final int srcPort, dstPort, prot;

	public V5Flow(byte[] d, int o) {
		srcAddr = ByteUtil.getULong(d, o);
		dstAddr = ByteUtil.getULong(d, o + 4);
		dPkts = ByteUtil.getULong(d, o + 16);
		dOctets = ByteUtil.getULong(d, o + 20);
		srcPort = ByteUtil.getUShort(d, o + 32);
		dstPort = ByteUtil.getUShort(d, o + 34);
		prot = ByteUtil.getUByte(d, o + 38);
	}

	public long getSrcAddr() {
		return srcAddr;
	}

	public long getDstAddr() {
		return dstAddr;
	}

	public long getDPkts() {
		return dPkts;
	}

	public long getDOctets() {
		return dOctets;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public int getDstPort() {
		return dstPort;
	}

	public int getProt() {
		return prot;
	}
}
