/*
 * Edits an accounting unit, listed by type, readable form and owning contract. build places one
 * widget per field, and the read lambda copies each widget value back into u. A field added to the
 * form therefore also needs a matching line in that lambda.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.wa.client.IpAddressBox;
import com.pelvora.pelvora4.wa.client.MacAddressBox;

public class ee_acctunit extends ee<obj4_acctunit> {

	public ee_acctunit() {
		super(M.acctunit_title(), M.unit_type(), M.acctunit(), M.owning_contract());
	}

	protected obj4_acctunit create() {
		// A new unit starts as type IP with 32 mask bits, that is, a single address.
		obj4_acctunit a = new obj4_acctunit();
		a.setUnittype(UnitType.IP.name());
		a.setMaskbits(32);
		return a;
	}

	protected String[] cells(obj4_acctunit o) {
		return new String[] { o.getUnittype(), o.getHr(), o.getHr_owning_contract() };
	}

	protected void build() {
		final ListBox type = list(M.unit_type(), u.getUnittype(), names(UnitType.values()));
		// One box carries both address and mask, and the read lambda stores them separately as ip
		// and maskbits.
		final IpAddressBox ip = add("IP / " + M.netmask(), new IpAddressBox(u.getIp(), u.getMaskbits()));
		final MacAddressBox mac = add(M.macaddr(), new MacAddressBox(u.getMacaddr()));
		final TextBox prop = text(M.acctunit_identifier(), u.getProperty());
		final LookupPanel co = lookup(M.owning_contract(), "contract", u.getOwning_contract(), u.getHr_owning_contract());
		final CheckBox dyn = check(M.dynamicip(), u.getDynamicip());
		final CheckBox rev = check(M.swapSrcDst(), u.getReverseacct());
		final LookupPanel pro = lookup(M.unitprofile_title(), "unitprofile", u.getProfile(), u.getHr_profile());
		read(() -> {
			// The list values are UnitType names, so the stored type is always one of them.
			u.setUnittype(sel(type));
			u.setIp(ip.getIp());
			u.setMaskbits(ip.getMask());
			u.setMacaddr(mac.getText());
			u.setProperty(prop.getText().trim());
			u.setOwning_contract(id(co, u.getOwning_contract()));
			u.setDynamicip(dyn.getValue());
			u.setReverseacct(rev.getValue());
			u.setProfile(id(pro, u.getProfile()));
		});
	}
}
