/*
 * Edits an access server. create gives a new server its defaults, build shows the name, address,
 * secret, type and flags, and the read lambda writes them into u. check then rejects the result
 * when the address or the secret is missing.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.NasType;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.wa.client.IpAddressBox;

/** Editor of an access server (element type "nas"). */
public class ee_as extends ee<obj4_nas> {

	public ee_as() {
		super(M.as_title(), M.name(), M.snmpIpAddr(), M.as_type(), M.enabled());
	}

	protected obj4_nas create() {
		// New servers default to a VPN server of PPP subtype and start enabled.
		obj4_nas n = new obj4_nas();
		n.setType(NasType.VPNServer.name());
		n.setSubtype(NasType.VPNServerSubType.PPP.name());
		n.setEnabled(true);
		return n;
	}

	protected String[] cells(obj4_nas o) {
		// The stored address is a long, turned into dotted text for the listing.
		return new String[] { o.getName(), WAUtils.longToString(o.getIpaddr()), o.getType(), "" + o.getEnabled() };
	}

	protected void build() {
		final TextBox name = text(M.name(), u.getName());
		final IpAddressBox ip = ip(M.snmpIpAddr(), u.getIpaddr());
		final TextBox secret = text(M.as_secret(), u.getSecret());
		final CheckBox en = check(M.enabled(), u.getEnabled());
		final ListBox type = list(M.as_type(), u.getType(), names(NasType.values()));
		final TextBox sub = text(M.as_subtype(), u.getSubtype());
		final CheckBox noacct = check(M.acct_disabled(), u.getDisable_accounting());
		read(() -> {
			u.setName(name.getText().trim());
			u.setIpaddr(ip.getIp());
			u.setSecret(secret.getText().trim());
			u.setEnabled(en.getValue());
			u.setType(sel(type));
			u.setSubtype(sub.getText().trim());
			u.setDisable_accounting(noacct.getValue());
		});
	}

	protected String check() {
		// The address is tested before the secret, so when both are missing only the wrong-address
		// message is returned. An address of 0 counts as unset. The secret is trimmed by the read
		// lambda, so one made only of spaces counts as empty.
		if (u.getIpaddr() == 0)
			return M.as_wrong_ip();
		return u.getSecret().length() == 0 ? M.as_wrong_secret() : null;
	}
}
