package su.cynevex.justradius.packet.attribute;

import org.tinyradius.attribute.RadiusAttribute;

/**
 * Stand-in for the unavailable justradius library: a request attribute named by the dictionary. Its
 * friendly value is the dictionary's text of it: the VALUE name of an enumerated integer ("Start"),
 * a number, a dotted address or a string; octets read as hex.
 */
public class Attribute {
	private final RadiusAttribute attribute;

	public Attribute(RadiusAttribute attribute) {
		this.attribute = attribute;
	}

	public String getName() {
		return attribute.getAttributeTypeObject().getName();
	}

	public Value getValue() {
		return new Value();
	}

	@Override
	public String toString() {
		return attribute.toString();
	}

	public class Value {
		public String getFriendlyValue() {
			return attribute.getAttributeValue();
		}

		public byte[] getByteValue() {
			return attribute.getAttributeData();
		}
	}
}
