/*
 * Shows and edits DHCP server settings above a table of DHCP pools. The constructor builds the
 * form, installs a new element editor and table for "dhcppool" on the shared Webadmin instance,
 * and starts two asynchronous calls: one loads the server settings, the other loads the pools. The
 * settings call and the apply call share callback_cfg, so both replies are rendered by
 * update_fields. The apply button sends the form back as dhcp/server entries unless the demo mode
 * forbids changes.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.ElementEditor;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Vector;

public class DHCPServiceView extends BaseView implements ClickHandler {
	
	public   FlexTable top_table; 
	/**
	 * initControls reaches the pool table through this shared instance, which the constructor has
	 * replaced with this view's table.
	 */
	private  Webadmin wa=Webadmin.getInstance();	
	/**
	 * Shared by the initial load and by apply, so the server's reply to either repaints the form.
	 */
	private  AsyncCallback<Vector<obj4_unidata>> callback_cfg = new AsyncCallback<Vector<obj4_unidata>>() {
		public void onFailure(Throwable caught) { new WebadminExceptionHandler(caught); }
		public void onSuccess(Vector<obj4_unidata> result) { update_fields(result); } 
	};
	private CheckBox cb_is_active;
	private CheckBox cb_option82_enabled; 
	private TextBox tb_lease_duration;
	private HTML h_status;
	private IpAddressBox ib_server_address;
	private TextBox tb_allowed_relays;
	private Button applyButton;

	
	public DHCPServiceView() {
		FlexTable main_table = new FlexTable();
		main_table.addStyleName("elementTable_A");
		main_table.setWidth("100%");
		
		top_table = new FlexTable();
		top_table.setBorderWidth(0);
		top_table.setWidth("100%");
		top_table.setCellPadding(3);
		top_table.setCellSpacing(0);
		top_table.addStyleName("elementTable_A");
		top_table.setWidget(0, 0, createLabel( Resources.MSG.dhcpService_active()));  
		cb_is_active = new CheckBox(); 
		top_table.setWidget(0, 1, cb_is_active);
		top_table.setWidget(1, 0, createLabel( Resources.MSG.dhcpService_option82())); 
		cb_option82_enabled = new CheckBox(); 
		top_table.setWidget(1, 1, cb_option82_enabled);
		// Blank labels in column 2 separate the left and right groups of fields in rows 0 to 2.
		top_table.setWidget(0, 2, createLabel("         "));
		top_table.setWidget(1, 2, createLabel("         "));
		top_table.setWidget(2, 2, createLabel("         "));
		
		top_table.setWidget(0, 3, createLabel( Resources.MSG.dhcpService_lease_duration())); 
		tb_lease_duration = createTextBox();
		tb_lease_duration.setVisibleLength(8);		
		top_table.setWidget(0, 4, tb_lease_duration);
		
		top_table.setWidget(1, 3, createLabel( Resources.MSG.dhcpService_allowed_relays())); 
		tb_allowed_relays = createTextBox();
		tb_allowed_relays.setVisibleLength(80);		
		top_table.setWidget(1, 4, tb_allowed_relays);
		
		top_table.setWidget(2, 0, createLabel( Resources.MSG.dhcpService_server_address())); 
		// Shows 0 until the configuration reply sets the real address.
		ib_server_address = new IpAddressBox(0L);
		top_table.setWidget(2, 1, ib_server_address);
		
		top_table.setWidget(2, 3, createLabel( Resources.MSG.dhcpService_status())); 
		h_status = createHTML("");		
		top_table.setWidget(2, 4, h_status);
		
        applyButton = createButton( Resources.MSG.apply());
		top_table.setWidget(3, 0, applyButton);
		
		main_table.setWidget(0, 0, top_table);
		main_table.setWidget(0, 1, createHelpButton("dhcpService"));
		
		main_table.getFlexCellFormatter().setColSpan(1, 0, 1);
		main_table.setWidget(1,  0, createHLabel( Resources.MSG.dhcpService_pools()));
		main_table.getFlexCellFormatter().setColSpan(2, 0, 1);
		// Replaces the editor and table held by Webadmin, so code that uses wa.elementsTable
		// afterwards works on this view's pools.
		wa.elementEditor = new ElementEditor("dhcppool");
		wa.elementsTable = new ElementTable(wa, wa.elementEditor);
		main_table.setWidget(2, 0, wa.elementsTable);
		
		
		// Sends no entries; the reply is rendered by update_fields just like the reply to apply.
		wa.n4Svc.DHCPServiceCfg(new Vector<obj4_unidata>(), callback_cfg);

		AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(dataset result) {
				wa.elementsTable.fillWithResult(result);
			}
		};
		// Fetches "dhcppool" elements, at most MAX_ELEMENTS_PER_TABLE of them, into the shared
		// table.
		wa.n4Svc.getElementCollection("", 1, Webadmin.MAX_ELEMENTS_PER_TABLE, "dhcppool", callback);		

		initWidget(main_table);
	}
	
	@Override
	public void initControls(Panel cp) {
		wa.elementsTable.initControls(cp);
	}

	/**
	 * Only entries with module "dhcp" are used. Key "server" fills the form by attribute name, key
	 * "status" builds the status line, and unknown names are ignored. Check boxes are ticked only
	 * when the value is exactly "true". The status text follows the order of the result: requests
	 * 5 and then leases 3 give "<requests label> 5, <leases label> 3".
	 */
	protected void update_fields(Vector<obj4_unidata> result) {
		String s_status="";
		for (obj4_unidata ud: result) {
			if (ud.getMod_name().equals("dhcp")) {
				if (ud.getMod_key().equals("server")) {
					if (ud.getAttribute_name().equals("active")) {
						cb_is_active.setValue(ud.getAttribute_value().equals("true"));
					} else
					if (ud.getAttribute_name().equals("option82_enabled")) {
						cb_option82_enabled.setValue(ud.getAttribute_value().equals("true"));
					} else
					if (ud.getAttribute_name().equals("default_pool_id")) {
						// not shown in this view
					} else
					if (ud.getAttribute_name().equals("lease_duration")) {					
						tb_lease_duration.setText(ud.getAttribute_value());
					} else					
					if (ud.getAttribute_name().equals("address")) {
						// The address comes as a string and is converted to a long for the IP box.
						ib_server_address.setIp(WAUtils.stringToLong(ud.getAttribute_value()));
					} else					
					if (ud.getAttribute_name().equals("allowed_relays")) {
						tb_allowed_relays.setText(ud.getAttribute_value());
					}					
				} else
				if (ud.getMod_key().equals("status")) {
					if (ud.getAttribute_name().equals("requests")) {						
						s_status+=  Resources.MSG.dhcpService_status_requests()+" "+ud.getAttribute_value()+", ";
					} else
					if (ud.getAttribute_name().equals("leases")) {						
						s_status+= Resources.MSG.dhcpService_status_leases()+" "+ud.getAttribute_value();
					}
				}
			}
		}		
		// Written as HTML, and cleared when the result has no status entries.
		h_status.setHTML(s_status); 
	}
	
	public void onClick(ClickEvent event) {
		if (event.getSource() instanceof Button) {
			Button b = (Button) event.getSource();
			if (b==applyButton) {
				// In demo mode the change is refused before any request is sent.
				if (Webadmin.getInstance().isDemoVersion()) {
					Window.alert(Resources.MSG.changingNotSupported());
					return;
				}				
				apply();
			}	 
		}
	}

	private  void apply() {
		Vector <obj4_unidata> cfg = new Vector<obj4_unidata>();
		// id is incremented before first use, so the five entries get ids 2 to 6: active 2,
		// option82_enabled 3, lease_duration 4, address 5, allowed_relays 6.
		int id=1;
		id++;
		cfg.add(cfg_element(id,"active",cb_is_active.getValue().toString())); id++;
		cfg.add(cfg_element(id,"option82_enabled",cb_option82_enabled.getValue().toString()));		id++;		
		cfg.add(cfg_element(id,"lease_duration",tb_lease_duration.getText())); id++;
		cfg.add(cfg_element(id,"address",ib_server_address.getIpAddr())); id++;
		cfg.add(cfg_element(id,"allowed_relays",tb_allowed_relays.getText())); 
		// The reply goes through callback_cfg, so the form shows what the server returns after the
		// change.
		wa.n4Svc.DHCPServiceCfg(cfg, callback_cfg);
	}
	
	/**
	 * Builds an entry with the same "dhcp"/"server" module and key that update_fields reads.
	 */
	private   obj4_unidata cfg_element(int id, String name, String value) {
		obj4_unidata c = new obj4_unidata();
		c.setId(id);
		c.setMod_name("dhcp");
		c.setMod_key("server");
		c.setAttribute_name(name);
		c.setAttribute_value(value);
		return c;
	}
}
