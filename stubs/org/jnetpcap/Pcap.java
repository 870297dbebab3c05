// Stand-in for the unavailable jnetpcap 1.x library: live capture, BPF filter, reads and statistics, handed on to pcap4j.
package org.jnetpcap;

import java.io.EOFException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import org.jnetpcap.packet.PcapPacket;
import org.pcap4j.core.BpfProgram.BpfCompileMode;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapHandle.BlockingMode;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;

public class Pcap {
	private final PcapHandle handle;
	private final int dlt;
	private final int timeout;
	private String err = "";

	private Pcap(PcapHandle handle, int timeout) throws Exception {
		this.handle = handle;
		this.timeout = timeout;
		dlt = handle.getDlt().value();
		// A blocking read on a quiet Linux interface never times out, and pcap4j's close() waits for
		// it, so reads do not block and nextEx waits out the timeout itself.
		handle.setBlockingMode(BlockingMode.NONBLOCKING);
	}

	public static int findAllDevs(List<PcapIf> alldevs, StringBuilder errbuf) {
		try {
			for (PcapNetworkInterface nif : Pcaps.findAllDevs())
				alldevs.add(new PcapIf(nif));
			return 0;
		} catch (PcapNativeException e) {
			errbuf.append(e.getMessage());
			return -1;
		}
	}

	public static Pcap openLive(String device, int snaplen, int flags, int timeout, StringBuilder errbuf) {
		try {
			return new Pcap(new PcapHandle.Builder(device).snaplen(snaplen).timeoutMillis(timeout)
					.promiscuousMode((flags & 1) != 0 ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS).build(), timeout);
		} catch (Exception e) {
			errbuf.append(e.getMessage());
			return null;
		}
	}

	public int compile(PcapBpfProgram program, String str, int optimize, int netmask) {
		try {
			program.program = handle.compileFilter(str, optimize != 0 ? BpfCompileMode.OPTIMIZE : BpfCompileMode.NONOPTIMIZE,
					(Inet4Address) InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(netmask).array()));
			return 0;
		} catch (Exception e) {
			err = e.getMessage();
			return -1;
		}
	}

	public int setFilter(PcapBpfProgram program) {
		try {
			handle.setFilter(program.program);
			return 0;
		} catch (Exception e) {
			err = e.getMessage();
			return -1;
		}
	}

	/** 1 = packet read, 0 = read timeout, -1 = error, -2 = end of a capture file. */
	public int nextEx(PcapPacket packet) {
		// Here libpcap does not wait out the read timeout. A timeout of zero or less would block
		// until a packet arrives under libpcap, but here the first empty poll returns 0 straight
		// away.
		long end = System.currentTimeMillis() + timeout;
		try {
			while (true) {
				try {
					byte[] data = handle.getNextRawPacketEx();
					packet.fill(data, dlt, new PcapHeader(handle.getTimestamp().getTime()));
					return 1;
				} catch (TimeoutException e) {
					if (System.currentTimeMillis() >= end)
						return 0;
					LockSupport.parkNanos(10000000);
				}
			}
		} catch (EOFException e) {
			return -2;
		} catch (NotOpenException e) {
			throw new PcapClosedException();
		} catch (PcapNativeException e) {
			err = e.getMessage();
			return -1;
		}
	}

	public int stats(PcapStat stats) {
		try {
			org.pcap4j.core.PcapStat s = handle.getStats();
			stats.recv = s.getNumPacketsReceived();
			stats.drop = s.getNumPacketsDropped();
			return 0;
		} catch (Exception e) {
			err = e.getMessage();
			return -1;
		}
	}

	public String getErr() {
		return err;
	}

	public void close() {
		handle.close();
	}
}
