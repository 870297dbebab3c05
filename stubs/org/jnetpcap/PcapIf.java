// Stand-in for the unavailable jnetpcap 1.x library: a capture device as listed by pcap4j.
package org.jnetpcap;

import java.util.ArrayList;
import java.util.List;

import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNetworkInterface;

public class PcapIf {
	private final String name;
	private final String description;
	private final List<PcapAddr> addresses = new ArrayList<PcapAddr>();

	PcapIf(PcapNetworkInterface nif) {
		name = nif.getName();
		description = nif.getDescription();
		for (PcapAddress a : nif.getAddresses())
			addresses.add(new PcapAddr(a.getAddress()));
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<PcapAddr> getAddresses() {
		return addresses;
	}
}
