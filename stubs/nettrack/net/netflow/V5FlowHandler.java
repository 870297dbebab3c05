// Stand-in for the unavailable nettrack NetFlow library: handler for NetFlow v5 datagrams.
package nettrack.net.netflow;

import java.net.InetAddress;

public class V5FlowHandler extends FlowHandler {
	public V5FlowHandler(InetAddress source, int fifosize) {
		super(source, fifosize);
	}

	public boolean checkHeader(FlowHeader header) {
		return header.getVersion() == getVersion() && header.getCount() <= getMaxFlowsPerPacket();
	}

	public int getFlowSize() {
		return 48;
	}

	public int getHeaderSize() {
		return 24;
	}

	public int getMaxFlowsPerPacket() {
		return 30;
	}

	public int getVersion() {
		return 5;
	}

	protected Flow createFlow(byte[] d, int o) {
		return new V5Flow(d, o);
	}
}
