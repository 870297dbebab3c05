/*
 * Groups captured packets into flows that share ToS, protocol, addresses and ports, counting
 * frames and IP bytes per flow, and returns finished flows as DsAccountingInfo records.
 * processPacket hashes a packet's fields with a table-driven CRC-16 into one of 65536 buckets. It
 * then walks that bucket for a FlowEntry whose fields all match, and either updates that entry or
 * appends a new one. expireSearch separately removes flows past either timeout. Both methods write
 * the shared now field that FlowEntry reads for its timestamps, and nothing here synchronizes
 * them.
 */
package com.pelvora.pelvora4.datasource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.network.Ip4;
import org.jnetpcap.protocol.tcpip.Tcp;
import org.jnetpcap.protocol.tcpip.Udp;

public class FlowEngine {

	/**
	 * Both timeouts are in seconds and are multiplied by 1000 before being compared with
	 * millisecond times.
	 */
	public static final int ACTIVE_TIMEOUT = 60; // 60 seconds
	public static final int INACTIVE_TIMEOUT = 180; // 180 seconds

	static Logger logger = Logger.getLogger(FlowEngine.class);

	/**
	 * Buckets span every short value, -32768 to 32767, which matches the signed key returned by
	 * crc16.
	 */
	private static short HASH_MIN_IDX = Short.MIN_VALUE;
	private static short HASH_MAX_IDX = Short.MAX_VALUE;
	
	/*
	Flow cache: one list of flow entries per 16-bit CRC key computed from
	{ToS, Protocol, SrcIP, DstIP, SrcPort, DstPort}.
	*/
	private HashMap<Integer, LinkedList<FlowEntry>> cache;

	private long total_flows; // The total of Flows.
	private long now; // The time of the current packet.
	private final Ip4 ip = new Ip4();
	private final Tcp tcp = new Tcp();
	private final Udp udp = new Udp();
		
	/**
	 * The 256-entry table is indexed in crc16 by the low byte of the running crc XOR the input
	 * byte.
	 */
	private int crc16table[];

	public FlowEngine() {
		crc16table = new int[] {
		0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0, 0x0280, 0xC241,
		0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1, 0xC481, 0x0440,
		0xCC01, 0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1, 0xCE81, 0x0E40,
		0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841,
		0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1, 0xDA81, 0x1A40,
		0x1E00, 0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41,
		0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641,
		0xD201, 0x12C0, 0x1380, 0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040,
		0xF001, 0x30C0, 0x3180, 0xF141, 0x3300, 0xF3C1, 0xF281, 0x3240,
		0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0, 0x3480, 0xF441,
		0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0, 0x3E80, 0xFE41,
		0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881, 0x3840,
		0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0, 0x2A80, 0xEA41,
		0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40,
		0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640,
		0x2200, 0xE2C1, 0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041,
		0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1, 0xA281, 0x6240,
		0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0, 0x6480, 0xA441,
		0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0, 0x6E80, 0xAE41,
		0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1, 0xA881, 0x6840,
		0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0, 0x7A80, 0xBA41,
		0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40,
		0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1, 0xB681, 0x7640,
		0x7200, 0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041,
		0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241,
		0x9601, 0x56C0, 0x5780, 0x9741, 0x5500, 0x95C1, 0x9481, 0x5440,
		0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1, 0x9E81, 0x5E40,
		0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0, 0x5880, 0x9841,
		0x8801, 0x48C0, 0x4980, 0x8941, 0x4B00, 0x8BC1, 0x8A81, 0x4A40,
		0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80, 0x8C41,
		0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641,
		0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040};

		cache = new HashMap<Integer, LinkedList<FlowEntry>>(0x10000);
		
		// Each int is boxed to an Integer key, and processPacket boxes its short key to an Integer
		// of equal value, so every key getKey can produce has a bucket here.
		for (int i = HASH_MIN_IDX; i <= HASH_MAX_IDX; i++) {
			LinkedList<FlowEntry> llist = new LinkedList<FlowEntry>();
			
			cache.put(i, llist);
		}
	}

	/**
	 * Clear all tracked flows.
	 * 
	 */
	public void flush() {

		// Lists are cleared rather than removed, so every bucket stays present for later lookups;
		// total_flows is not reset.
		for (int i = HASH_MIN_IDX; i <= HASH_MAX_IDX; i++) {
			LinkedList<FlowEntry> llist = cache.get(i);
			
			llist.clear();
		}
		return;
	}

	/**
	 * Remove from the cache and return all flows that exceeded either the
	 * inactive timeout or the active timeout.
	 * 
	 * @return Vector of expired flows
	 */
	public Vector<DsAccountingInfo> expireSearch() {

		// now comes from the system clock here, whereas FlowEntry times come from packet capture
		// timestamps.
		now = System.currentTimeMillis();
		Vector<DsAccountingInfo> prepared_data = new Vector<DsAccountingInfo>();
		
		for (int i = HASH_MIN_IDX ; i <= HASH_MAX_IDX ; i++) {
			
			LinkedList<FlowEntry> llist = cache.get(i);
			// Expired entries are gathered first and removed after the loop, because removing from
			// llist inside its for-each would throw ConcurrentModificationException.
			LinkedList<FlowEntry> to_remove = new LinkedList<FlowEntry>();
			
			// Collect the expired entries of this bucket
			for (FlowEntry entry : llist) {
				// Inactive expiry: with last_active_time 1,000 ms and now 181,001 ms, the gap
				// 180,001 exceeds 180,000, so the flow ends.
				if (now - entry.last_active_time > INACTIVE_TIMEOUT*1000) {
					to_remove.add(entry);
				} else if ((entry.last_active_time - entry.begin_time) > ACTIVE_TIMEOUT*1000) {
					to_remove.add(entry);
				}
			}

			// Purge the expired entries
			if (to_remove.size() > 0) {
				for (FlowEntry entry : to_remove) {
					prepared_data.add(entry.data);
					llist.remove(entry);
				}
			}
		}
		
		return prepared_data;
	}


	/**
	 * Process an incoming packet: update the matching flow in the cache, or
	 * start a new flow if none matches.
	 * 
	 * @param packet
	 *            The packet we're processing
	 */
	public void processPacket(PcapPacket packet) {

		try {
			// The capture timestamp must be stored before FlowEntry creation or update, since both
			// read now.
			now = packet.getCaptureHeader().timestampInMillis();

			short key = getKey(packet);
			LinkedList<FlowEntry> llist = cache.get(new Integer(key));
			// A null bucket is only logged; the loop below then throws, and any exception in this
			// method is caught, so the packet leaves no flow change.
			if(llist == null){
				logger.error("processPacket() failed in cache with key=" + key);
			}

			// Different flows can share a bucket through CRC collisions, so match compares every
			// field; on no match a new entry gets the next flow id.
			for (FlowEntry entry : llist) {
				if (entry.match(packet, key)) {
					entry.update(packet);
					return;
				}
			}
			
			// Got here because no match was found - so start a new one
			llist.add(new FlowEntry(packet, ++total_flows, key));

		} catch (Exception e) {

		}
	}

	/**
	 * Counts flows ever created; neither flush nor expiry lowers it.
	 */
	public long getTotal() {
		return total_flows;
	}

	/**
	 * Sums the live entries across all 65536 buckets.
	 */
	public long getActive() {
		long total = 0;

		for (int i = HASH_MIN_IDX; i <= HASH_MAX_IDX; i++) {
			LinkedList<FlowEntry> llist = cache.get(i);
			
			total += llist.size();
		}

		return total;
	}


	private short getKey(PcapPacket packet) {
		// Layout: ToS, protocol, 4 source bytes, 4 destination bytes, then each port low byte
		// first; non-IP packets leave the array untouched, so they all share one key.
		byte data[] = new byte[14];
		short src = 0;
		short dst = 0;

		if (packet.hasHeader(ip)) {
			data[0] = (byte) ip.tos();
			data[1] = (byte) ip.type();
			System.arraycopy(ip.source(), 0, data, 2, 4);
			System.arraycopy(ip.destination(), 0, data, 6, 4);
			
			if (packet.hasHeader(tcp)) {
				// Port 443 (0x01BB) gives data[10]=0xBB and data[11]=0x01; ports above 32767
				// become negative shorts, but the masks keep the same two bytes. Non-TCP/UDP
				// packets keep ports 0.
				src = (short) tcp.source();
				dst = (short) tcp.destination();
			} else if (packet.hasHeader(udp)) {
				src = (short) udp.source();
				dst = (short) udp.destination();
			}
			
			data[10] = (byte)(src & 0xFF);
			data[11] = (byte)((src & 0xFF00) >> 8);
			data[12] = (byte)(dst & 0xFF);
			data[13] = (byte)((dst & 0xFF00) >> 8);
		}

		return crc16(data);
	}

	/**
	 * An inner class, so it shares the engine's header objects and now.
	 */
	class FlowEntry {
		DsAccountingInfo data = new DsAccountingInfo();
		long begin_time;
		long last_active_time;
		long flowid;
		short key;


		public FlowEntry(PcapPacket packet, long flowid, short key) {
			data.type = DsDataType.PCAP;
			this.flowid = flowid;
			if (packet.hasHeader(ip)) {
				data.ip_tos = ip.tos();
				data.ip_proto = ip.type();
				data.ip_src = IP_Int2Long(ip.sourceToInt());
				data.ip_dst = IP_Int2Long(ip.destinationToInt());
				
				if (packet.hasHeader(tcp)) {
					data.src_port = PORT_Short2Int(tcp.source());
					data.dst_port = PORT_Short2Int(tcp.destination());
				} else if (packet.hasHeader(udp)) {
					data.src_port = PORT_Short2Int(udp.source());
					data.dst_port = PORT_Short2Int(udp.destination());
				}
				data.frames += 1; 
				data.octets += ip.length();
			}
			begin_time = FlowEngine.this.now;
			last_active_time = FlowEngine.this.now;
			this.key = key;
		}
		
		// Converts a signed 32-bit address to its unsigned value
		private long IP_Int2Long(int negativeInt) {
			if (negativeInt >= 0)
				return negativeInt;
			// Adds 2^32: -1 gives 0xFFFFFFFE - 1 + 2 = 4294967295.
			return 0xFFFFFFFEL + negativeInt + 2;
		}
		
		// Converts a signed 16-bit port to its unsigned value
		private int PORT_Short2Int(int negativeInt) {
			if (negativeInt >= 0)
				return negativeInt;
			// -1 gives 0xFFFE - 1 + 2 = 65535.
			return 0xFFFE + negativeInt + 2;
		}

		public void update(PcapPacket packet) {
			if (packet.hasHeader(ip)) {
				data.frames += 1;
				data.octets += ip.length();
			}
			// The time advances even for non-IP packets, which add no counts.
			last_active_time = FlowEngine.this.now;
		}

		/**
		 * @param packet
		 *            The packet to compare
		 * @param k
		 *            The packet's hash key
		 * @return true if the packet belongs to this flow
		 */
		public boolean match(PcapPacket packet, short k) {

			// A differing key rules out a match before any header parsing.
			if (key != k) {
				return false;
			}

			int tos = 0;
			int proto = 0;
			long src = 0;
			long dst = 0;
			int src_port = 0;
			int dst_port = 0;

			if (packet.hasHeader(ip)) {
				tos = ip.tos();
				proto = ip.type();
				src = IP_Int2Long(ip.sourceToInt());
				dst = IP_Int2Long(ip.destinationToInt());

				if (packet.hasHeader(tcp)) {
					src_port = PORT_Short2Int(tcp.source());
					dst_port = PORT_Short2Int(tcp.destination());
				} else if (packet.hasHeader(udp)) {
					src_port = PORT_Short2Int(udp.source());
					dst_port = PORT_Short2Int(udp.destination());
				}
			}

			// Non-IP packets compare all zeros, so they match only a flow stored with zero fields.
			if (!((tos == data.ip_tos) && (proto == data.ip_proto)
					&& (src == data.ip_src) && (dst == data.ip_dst)
					&& (src_port == data.src_port) && (dst_port == data.dst_port))) {
				return false;
			}

			return true;
		}
	}
	
	private short crc16(byte atext[]) {
		int crc = 0;
		byte[] data = atext;
		
		for (byte b : data) {
			// The byte is sign-extended, but & 0xFF keeps only its low 8 bits. Table entries fit
			// in 16 bits and the shift moves bits right, so crc stays within 16 bits.
			crc = (crc >>> 8) ^ crc16table[(crc ^ b) & 0xFF];
		}

		// The cast maps values above 0x7FFF to negatives, giving a key within
		// HASH_MIN_IDX..HASH_MAX_IDX.
		return (short) crc;
	}

}
