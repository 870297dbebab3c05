// Stand-in for the unavailable jsflow library: sFlow counter record (generic format 1, ethernet format 2 decoded).
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

public class CounterRecordHeader {
	private final int format;
	private GenericInterfaceCounterHeader generic;
	private EthernetInterfaceCounterHeader ethernet;

	CounterRecordHeader(ByteBuffer b) {
		format = b.getInt();
		ByteBuffer d = SflowHeader.opaque(b);
		if (format == 1)
			generic = new GenericInterfaceCounterHeader(d);
		else if (format == 2)
			ethernet = new EthernetInterfaceCounterHeader(d);
	}

	public int getCounterDataFormat() {
		return format;
	}

	public GenericInterfaceCounterHeader getGenericInterfaceCounterHeader() {
		return generic;
	}

	public EthernetInterfaceCounterHeader getEthernetInterfaceCounterHeader() {
		return ethernet;
	}
}
