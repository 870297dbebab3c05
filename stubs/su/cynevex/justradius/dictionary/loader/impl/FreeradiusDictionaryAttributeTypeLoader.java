package su.cynevex.justradius.dictionary.loader.impl;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.IpAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.WritableDictionary;

/**
 * Stand-in for the unavailable justradius library: reads FreeRADIUS-style dictionary files (ATTRIBUTE,
 * VALUE, VENDOR, BEGIN-VENDOR/END-VENDOR, $INCLUDE) from radius/dictionary on the class path into a
 * tinyradius dictionary.
 */
public class FreeradiusDictionaryAttributeTypeLoader {

	public void load(WritableDictionary dictionary) throws IOException {
		load(dictionary, "dictionary");
	}

	private void load(WritableDictionary dictionary, String file) throws IOException {
		InputStream in = getClass().getResourceAsStream("/radius/" + file);
		if (in == null)
			throw new FileNotFoundException("radius/" + file + " is not on the class path");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int vendor = -1;
		for (String line; (line = r.readLine()) != null;) {
			String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
			if (t[0].equals("$INCLUDE"))
				load(dictionary, t[1]);
			else if (t[0].equals("VENDOR"))
				dictionary.addVendor(Integer.parseInt(t[2]), t[1]);
			else if (t[0].equals("BEGIN-VENDOR"))
				vendor = dictionary.getVendorId(t[1]);
			else if (t[0].equals("END-VENDOR"))
				vendor = -1;
			else if (t[0].equals("ATTRIBUTE"))
				dictionary.addAttributeType(new AttributeType(vendor, Integer.parseInt(t[2]), t[1], type(t[3])));
			else if (t[0].equals("VALUE"))
				dictionary.getAttributeTypeByName(t[1]).addEnumerationValue(Integer.parseInt(t[3]), t[2]);
		}
		r.close();
	}

	private static Class<?> type(String type) {
		switch (type) {
		case "integer":
		case "date":
			return IntegerAttribute.class;
		case "ipaddr":
			return IpAttribute.class;
		case "string":
			return StringAttribute.class;
		case "vsa":
			return VendorSpecificAttribute.class;
		default:
			return RadiusAttribute.class;
		}
	}
}
