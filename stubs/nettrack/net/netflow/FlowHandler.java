// Stand-in for the unavailable nettrack NetFlow library: checks the datagrams the Collector passes on,
// splits them into flows for the accountants and keeps counters.
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;

public abstract class FlowHandler {
	private final InetAddress source;
	private final Vector<Accountant> accountants = new Vector<Accountant>();
	private long packets, flows, missed, nextSeq = -1;

	/** source null or 0.0.0.0 accepts every exporter; flows are handed on at once, so fifosize is unused. */
	public FlowHandler(InetAddress source, int fifosize) {
		this.source = source;
	}

	public abstract boolean checkHeader(FlowHeader header);

	public abstract int getFlowSize();

	public abstract int getHeaderSize();

	public abstract int getMaxFlowsPerPacket();

	public abstract int getVersion();

	protected Flow createFlow(byte[] d, int o) {
		return null;
	}

	public void addAccountant(Accountant a) {
		accountants.add(a);
	}

	public InetAddress getSource() {
		return source;
	}

	synchronized void handlePacket(DatagramPacket p) {
		if (source != null && !source.isAnyLocalAddress() && !source.equals(p.getAddress()))
			return;
		FlowHeader h = new FlowHeader(p.getData(), p.getOffset());
		int n = h.getCount();
		if (!checkHeader(h) || p.getLength() < getHeaderSize() + n * getFlowSize())
			return;
		packets++;
		if (nextSeq >= 0) {
			long gap = (h.getFlowSequence() - nextSeq) & 0xffffffffL;
			if (gap < 0x80000000L)
				missed += gap;
		}
		nextSeq = (h.getFlowSequence() + n) & 0xffffffffL;
		for (int i = 0; i < n; i++) {
			flows++;
			Flow f = createFlow(p.getData(), p.getOffset() + getHeaderSize() + i * getFlowSize());
			if (f != null)
				for (Accountant a : accountants)
					a.account(f);
		}
	}

	public synchronized HashMap<String, Long> getStatistics() {
		HashMap<String, Long> m = new HashMap<String, Long>();
		m.put("total packets", packets);
		m.put("total flows", flows);
		m.put("missed flows", missed);
		return m;
	}

	public String toString() {
		return getClass().getSimpleName() + " v" + getVersion() + " from " + source;
	}
}
