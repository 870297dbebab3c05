// Stand-in for the unavailable nettrack NetFlow library: receives NetFlow datagrams on a UDP port
// and passes each one to the registered handlers.
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Collector extends Thread {
	static Logger logger = Logger.getLogger(Collector.class);
	private final DatagramSocket socket;
	private final Vector<FlowHandler> handlers = new Vector<FlowHandler>();

	public Collector(InetAddress listen, int port) throws SocketException {
		super("NetflowCollector:" + port);
		setDaemon(true);
		socket = new DatagramSocket(port, listen);
	}

	public void addFlowHandler(FlowHandler h) {
		handlers.add(h);
	}

	public void run() {
		byte[] buf = new byte[65536];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (!socket.isClosed()) {
			try {
				p.setLength(buf.length);
				socket.receive(p);
				for (FlowHandler h : handlers)
					h.handlePacket(p);
			} catch (Exception e) {
				if (!socket.isClosed())
					logger.error("NetFlow datagram failed", e);
			}
		}
	}

	public void destroy() {
		socket.close();
	}
}
