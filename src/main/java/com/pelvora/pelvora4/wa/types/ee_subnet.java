/*
 * Edits a subnet or IP pool: its name, description, type, network address with mask and an address
 * range, all copied back into u by the read lambda.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.wa.client.IpAddressBox;

public class ee_subnet extends ee<obj4_subnet> {

	public ee_subnet() {
		super(M.subnet_title(), M.name(), M.subnet_type(), M.subnet_property());
	}

	protected obj4_subnet create() {
		obj4_subnet s = new obj4_subnet();
		// New entries default to type "subnet" with 24 mask bits.
		s.setSubnettype("subnet");
		s.setMaskbits(24);
		return s;
	}

	protected String[] cells(obj4_subnet o) {
		return new String[] { o.getName(), o.getSubnettype(), o.getHr() };
	}

	protected void build() {
		final TextBox name = text(M.name(), u.getName());
		final TextBox desc = text(M.description(), u.getDescription());
		final ListBox type = list(M.subnet_type(), u.getSubnettype(), new String[] { "subnet", "ip-pool" });
		// One box holds both address and mask, which are read back separately into ip and
		// maskbits.
		final IpAddressBox ip = add(M.subnet_address(), new IpAddressBox(u.getIp(), u.getMaskbits()));
		final IpAddressBox from = ip(M.subnet_range(), u.getIp_start());
		// The end box has an empty label, so only the start of the range carries the range label.
		final IpAddressBox to = ip("", u.getIp_end());
		read(() -> {
			u.setName(name.getText().trim());
			u.setDescription(desc.getText());
			u.setSubnettype(sel(type));
			u.setIp(ip.getIp());
			u.setMaskbits(ip.getMask());
			u.setIp_start(from.getIp());
			u.setIp_end(to.getIp());
		});
	}
}
