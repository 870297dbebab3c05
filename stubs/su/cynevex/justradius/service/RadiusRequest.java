package su.cynevex.justradius.service;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.RadiusPacket;

import su.cynevex.justradius.packet.attribute.Attribute;

/** Stand-in for the unavailable justradius library: a received request, over a tinyradius packet. */
public class RadiusRequest {
	private final RadiusPacket packet;
	private final InetAddress nasIP;

	public RadiusRequest(RadiusPacket packet, InetAddress nasIP) {
		this.packet = packet;
		this.nasIP = nasIP;
	}

	public RadiusPacket getPacket() {
		return packet;
	}

	/** The address the request came from, which the NAS's secret is registered under. */
	public InetAddress getNasIP() {
		return nasIP;
	}

	public byte[] getAuthenticator() {
		return packet.getAuthenticator();
	}

	public String getUsername() {
		Attribute a = getAttribute("User-Name");
		return a == null ? null : a.getValue().getFriendlyValue();
	}

	/** The attributes the dictionary knows, in packet order, vendor-specific ones unwrapped. */
	public List<Attribute> getAttributes() {
		List<Attribute> res = new ArrayList<Attribute>();
		for (Object o : packet.getAttributes()) {
			List<?> parts = o instanceof VendorSpecificAttribute ? ((VendorSpecificAttribute) o).getSubAttributes() : Collections.singletonList(o);
			for (Object p : parts)
				if (((RadiusAttribute) p).getAttributeTypeObject() != null)
					res.add(new Attribute((RadiusAttribute) p));
		}
		return res;
	}

	public Attribute getAttribute(String name) {
		for (Attribute a : getAttributes())
			if (a.getName().equals(name))
				return a;
		return null;
	}
}
