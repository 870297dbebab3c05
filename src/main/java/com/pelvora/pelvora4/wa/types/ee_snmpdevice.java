/*
 * Edits an SNMP device: name, address, type, version, community and description, plus a count of
 * connected ports. populate asks the server to fill the device's interface table and then shows
 * the returned device. spec_prop opens the port editor, populating first when no ports are loaded
 * yet.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.IpAddressBox;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

public class ee_snmpdevice extends ee<obj4_snmpdevice> {

	public ee_snmpdevice() {
		super(M.snmpdevice_title(), M.snmpName(), M.snmpIpAddr(), M.snmpDeviceType(), M.enabled());
	}

	protected obj4_snmpdevice create() {
		obj4_snmpdevice d = new obj4_snmpdevice();
		// New devices default to version 2, listed as 2c, and start enabled.
		d.setVersion(2);
		d.setEnabled(true);
		return d;
	}

	protected String[] cells(obj4_snmpdevice o) {
		return new String[] { o.getName(), WAUtils.longToString(o.getIpaddr()), o.getDevicetype(), "" + o.getEnabled() };
	}

	public String getMorePropertiesLabel() {
		return M.snmpIndividualPortSetup();
	}

	/** Shows the device as SnmpDevicePortEditor or the port table last left it. */
	public void refresh(obj4_snmpdevice d) {
		run(d);
	}

	protected void build() {
		final TextBox name = text(M.snmpName(), u.getName());
		final IpAddressBox ip = ip(M.snmpIpAddr(), u.getIpaddr());
		final TextBox type = text(M.snmpDeviceType(), u.getDevicetype());
		// The values "2" and "1" are shown as "2c" and "1"; the read lambda parses the value back
		// and falls back to 2.
		final ListBox ver = list(M.snmpVersion(), "" + u.getVersion(), new String[] { "2", "1" }, "2c", "1");
		final CheckBox en = check(M.enabled(), u.getEnabled());
		final TextBox desc = text(M.snmpDescription(), u.getDescription());
		final TextBox comm = text(M.snmpCommunity(), u.getCommunity());
		int conn = 0;
		// A port counts as connected when its attribute name ends in "CONN". Three such ports out
		// of eight show as "3 / 8", and a missing port list shows nothing.
		if (u.ports != null)
			for (obj4_unidata p : u.ports)
				if (p.getAttribute_name().endsWith("CONN"))
					conn++;
		show(M.snmpPortsStatus(), u.ports == null ? "" : conn + " / " + u.ports.size());
		// Populating needs a stored device id, so unsaved devices get no button.
		if (u.getId() != -1)
			button("", M.snmpPopulate(), () -> populate(false));
		read(() -> {
			u.setName(name.getText().trim());
			u.setIpaddr(ip.getIp());
			u.setDevicetype(type.getText().trim());
			u.setVersion(WAUtils.safeParseInt(sel(ver), 2));
			u.setEnabled(en.getValue());
			u.setDescription(desc.getText());
			u.setCommunity(comm.getText().trim());
		});
	}

	private void populate(final boolean ports) {
		wa().n4Svc.snmpPopulateIfTable(u.getId(), new AsyncCallback<obj4_snmpdevice>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(obj4_snmpdevice d) {
				// A null result leaves the form as it was. When ports is true and ports come back,
				// the port editor opens right after the refresh.
				if (d != null) {
					refresh(d);
					if (ports && d.ports != null)
						spec_prop();
				}
			}
		});
	}

	/** The port table needs the ports, so they are read from the device first. */
	public void spec_prop() {
		// With no ports and no saved id, nothing happens.
		if (u.ports != null)
			new SnmpDevicePortEditor(u, this).center();
		else if (u.getId() != -1)
			populate(true);
	}
}
