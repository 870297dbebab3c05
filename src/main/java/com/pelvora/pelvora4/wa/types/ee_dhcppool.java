/*
 * Edits a DHCP pool: its range, exclusions, policy, contract group, RADIUS flag and relays, plus
 * the gateway, mask, DNS, domain and WINS values. build places one widget per field and shows the
 * pool usage read-only. The read lambda copies every editable widget back into u.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_dhcppool;
import com.pelvora.pelvora4.wa.client.IpAddressBox;

public class ee_dhcppool extends ee<obj4_dhcppool> {

	public ee_dhcppool() {
		super(M.dhcp_pool_title(), M.name(), M.dhcp_range(), M.dhcp_pool_usage(), M.enabled());
	}

	protected obj4_dhcppool create() {
		obj4_dhcppool p = new obj4_dhcppool();
		// New pools start enabled.
		p.setEnabled(true);
		return p;
	}

	protected String[] cells(obj4_dhcppool o) {
		// The range is shown as its two ends joined by " - ", with each end turned from a long
		// into address text.
		return new String[] { o.getName(), WAUtils.longToString(o.getRange_begin()) + " - " + WAUtils.longToString(o.getRange_end()),
				o.getPool_usage(), "" + o.getEnabled() };
	}

	protected void build() {
		final CheckBox en = check(M.enabled(), u.getEnabled());
		final TextBox name = text(M.name(), u.getName());
		final IpAddressBox begin = ip(M.dhcp_range_begin(), u.getRange_begin());
		final IpAddressBox end = ip(M.dhcp_range_end(), u.getRange_end());
		final TextBox excl = text(M.dhcp_excluded(), u.getExcluded());
		final TextBox policy = text(M.dhcp_policy(), u.getPolicy());
		// No display text is passed for the group, unlike the other lookups in these editors.
		final LookupPanel cg = lookup(M.contract_group(), "cgroup", u.getCgroup(), null);
		final CheckBox radius = check(M.dhcp_radius(), u.getUse_radius());
		final TextBox relays = text(M.dhcp_relays(), u.getRelays());
		// This row carries a label with an empty value and is placed before the gateway, mask,
		// DNS, domain and WINS fields.
		show(M.dhcp_addr_property(), "");
		final IpAddressBox gw = ip(M.dhcp_ip_gateway(), u.getIp_gateway());
		final IpAddressBox mask = ip(M.dhcp_ip_mask(), u.getIp_mask());
		final IpAddressBox dns1 = ip(M.dhcp_ip_dns1(), u.getIp_dns1());
		final IpAddressBox dns2 = ip(M.dhcp_ip_dns2(), u.getIp_dns2());
		final IpAddressBox dns3 = ip(M.dhcp_ip_dns3(), u.getIp_dns3());
		final TextBox domain = text(M.dhcp_ip_domain(), u.getIp_domain());
		final IpAddressBox wins1 = ip(M.dhcp_ip_wins1(), u.getIp_wins1());
		final IpAddressBox wins2 = ip(M.dhcp_ip_wins2(), u.getIp_wins2());
		show(M.dhcp_pool_usage(), u.getPool_usage());
		// Allocations are looked up by the pool's id, so the button appears only once the pool is
		// saved; an id of -1 marks an unsaved pool.
		if (u.getId() != -1)
			button("", M.dhcp_allocations(), () -> new DhcpPoolLeaseInfo(u.getId()).center());
		read(() -> {
			u.setEnabled(en.getValue());
			u.setName(name.getText().trim());
			u.setRange_begin(begin.getIp());
			u.setRange_end(end.getIp());
			u.setExcluded(excl.getText().trim());
			u.setPolicy(policy.getText().trim());
			u.setCgroup(id(cg, u.getCgroup()));
			u.setUse_radius(radius.getValue());
			u.setRelays(relays.getText().trim());
			u.setIp_gateway(gw.getIp());
			u.setIp_mask(mask.getIp());
			u.setIp_dns1(dns1.getIp());
			u.setIp_dns2(dns2.getIp());
			u.setIp_dns3(dns3.getIp());
			u.setIp_domain(domain.getText().trim());
			u.setIp_wins1(wins1.getIp());
			u.setIp_wins2(wins2.getIp());
		});
	}
}
