/*
 * Lists the leases of one DHCP pool and lets the user clear one lease or all of them. Every
 * request goes through DHCPLeasesCmd as an obj4_unidata: mod_key names the command and mod_name
 * carries the pool id as text. The commands "get_leases", "clear_one_lease" and "clear_all_leases"
 * all share callback_cmd. Each successful reply is drawn as a fresh lease table by refresh.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.HelpButton;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class DhcpPoolLeaseInfo extends PelvoraDialog {
	private int pool_id;
	/**
	 * The table currently inside scroller, kept so refresh can take it out before adding the next
	 * one. It is null before the first reply.
	 */
	private FlexTable table;
	protected Image loadingImage;
	protected Button clearAllButton, refreshButton, cancelButton;
	protected ScrollPanel scroller;
	private AsyncCallback<Vector<obj4_unidata>> callback_cmd;

	public DhcpPoolLeaseInfo(final int pool_id) {
		this.pool_id = pool_id;

		callback_cmd = new AsyncCallback<Vector<obj4_unidata>>() {

			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Vector<obj4_unidata> result) {
				refresh(result);
			}
		};

		setText(Resources.MSG.dhcp_lease_title());

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);

		clearAllButton = createButton(Resources.MSG.dhcp_lease_clearall());
		hPanel.add(clearAllButton);

		refreshButton = createButton(Resources.MSG.refresh());
		hPanel.add(refreshButton);

		cancelButton = createButton(Resources.MSG.cancel());
		hPanel.add(cancelButton);

		hPanel.add(new HelpButton("./"));

		main.add(hPanel, DockPanel.SOUTH);

		scroller = new ScrollPanel();
		scroller.setSize("600px", "600px");

		loadingImage = new Image("/images/loading.gif");

		main.add(scroller, DockPanel.CENTER);

		add(main);
		// The first lease request is sent as soon as the dialog is built, and the scroller stays
		// empty until the reply arrives.
		get_info();
	}

	private void get_info() {
		obj4_unidata cfg = new obj4_unidata();
		cfg.setMod_key("get_leases");
		cfg.setMod_name(pool_id + "");
		Webadmin.getInstance().n4Svc.DHCPLeasesCmd(cfg, callback_cmd);
	}

	protected FlexTable createFlexTable(Vector<obj4_unidata> leases) {
		table = new FlexTable();

		table.getRowFormatter().addStyleName(0, "elementTable_H");
		table.addStyleName("elementTable_A");
		table.setBorderWidth(1);
		table.setCellPadding(3);
		table.setCellSpacing(0);
		table.setWidth("100%");

		table.setWidget(0, 0,
				createBoldLabel(Resources.MSG.dhcp_lease_ip_address()));
		table.setWidget(0, 1,
				createBoldLabel(Resources.MSG.dhcp_lease_mac_address()));
		table.setWidget(0, 2, createBoldLabel(Resources.MSG.dhcp_lease_acctunit()));
		table.setWidget(0, 3, createBoldLabel(Resources.MSG.dhcp_lease_time()));
		table.setWidget(0, 4, createBoldLabel(Resources.MSG.dhcp_lease_clear()));

		int r = 1;
		// Each lease maps its fields onto columns. mod_name is the IP address and mod_key the MAC
		// address. attribute_name is the accounting unit, cut to 40 characters. attribute_value is
		// the lease time as a number.
		for (obj4_unidata ud : leases) {
			table.setWidget(r, 0, createLabel(ud.getMod_name()));
			table.setWidget(r, 1, createLabel(ud.getMod_key()));
			table.setWidget(r, 2,
					createLabel(WAUtils.trimString(ud.getAttribute_name(), 40)));
			// A time that fails to parse falls back to 0, and 0 shows as an empty cell rather than
			// a date.
			long t_from = WAUtils.safeParseLong(ud.getAttribute_value(), 0);
			table.setWidget(
					r,
					3,
					createLabel(t_from != 0 ? WAUtils.longDateToText(t_from)
							: ""));
			// The row's IP address is stored as the image title. On click the handler reads the
			// title and sends it as the attribute_name of a "clear_one_lease" command. The table
			// is then redrawn from the reply.
			final Image im;
			im = new Image("/images/close.gif");
			im.addClickHandler(new ClickHandler() {

				public void onClick(ClickEvent event) {
					obj4_unidata cfg = new obj4_unidata();
					cfg.setAttribute_name(im.getTitle());
					cfg.setMod_key("clear_one_lease");
					cfg.setMod_name(pool_id + "");
					Webadmin.getInstance().n4Svc.DHCPLeasesCmd(cfg,
							callback_cmd);
				}
			});
			im.setTitle(ud.getMod_name());
			table.setWidget(r, 4, im);
			r++;
		}
		return table;
	}

	protected void refresh(Vector<obj4_unidata> result) {
		// A ScrollPanel holds one widget, so the previous table is removed before the new one is
		// added.
		if (table != null)
			scroller.remove(table);
		scroller.add(createFlexTable(result));
	}

	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == cancelButton) {
			hide();
		} else if (event.getSource() == refreshButton) {
			get_info();
		} else if (event.getSource() == clearAllButton) {
			// Clearing all leases happens only after the user confirms in a browser dialog.
			if (Window.confirm(Resources.MSG.dhcp_confirm_clear_leases())) {
				obj4_unidata cfg = new obj4_unidata();
				cfg.setMod_key("clear_all_leases");
				cfg.setMod_name(pool_id + "");
				Webadmin.getInstance().n4Svc.DHCPLeasesCmd(cfg, callback_cmd);
			}
		}
	}
}
