package su.cynevex.justradius.service;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.Dictionary;

/** Stand-in for the unavailable justradius library: the reply attributes of an Access-Accept. */
public class RadiusResponse {
	private final Dictionary dictionary;
	private final List<RadiusAttribute> attributes = new ArrayList<RadiusAttribute>();

	public RadiusResponse(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public List<RadiusAttribute> getAttributes() {
		return attributes;
	}

	/** Adds a dictionary attribute: byte[] as is, an address, an int as 4 bytes, anything else as UTF-8 text. */
	public void addAttribute(String name, Object value) {
		AttributeType t = dictionary.getAttributeTypeByName(name);
		RadiusAttribute a = RadiusAttribute.createRadiusAttribute(dictionary, t.getVendorId(), t.getTypeCode());
		a.setAttributeData(value instanceof byte[] ? (byte[]) value : value instanceof InetAddress ? ((InetAddress) value).getAddress()
				: value instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) value).array() : value.toString().getBytes(StandardCharsets.UTF_8));
		if (t.getVendorId() != -1) {
			VendorSpecificAttribute vsa = new VendorSpecificAttribute(t.getVendorId());
			vsa.setDictionary(dictionary);
			vsa.addSubAttribute(a);
			a = vsa;
		}
		attributes.add(a);
	}
}
