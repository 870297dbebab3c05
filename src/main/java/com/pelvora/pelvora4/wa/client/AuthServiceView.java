/*
 * Settings and session screen for the authentication service. The constructor builds a form of
 * five settings with an apply button, an active-session count and a session table, then asks the
 * server for the service info. update_fields sorts the returned records by mod_name, mod_key and
 * attribute_name into the form fields and the session rows. apply sends the five settings back and
 * shows the server's reply in an alert. A close icon in each session row asks for confirmation,
 * requests a forced logoff for that session key and reloads everything when the server reports
 * success.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Date;
import java.util.Vector;

public class AuthServiceView extends BaseView
implements ClickHandler {

	/**
	 * Six rows: five labelled settings, then a final row holding the apply button.
	 */
	public Grid top_table;
	public FlexTable bottom_table;
	private Webadmin wa = Webadmin.getInstance();
	/**
	 * Used by the first load and by the refresh after a forced logoff; both rebuild the session
	 * table.
	 */
	private AsyncCallback<Vector<obj4_unidata>> callback = new AsyncCallback<Vector<obj4_unidata>>() {
		public void onFailure(Throwable caught) {
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(Vector<obj4_unidata> result) {
			update_fields(result);
		}
	};
	/**
	 * Shows the server's reply text unchanged.
	 */
	private AsyncCallback<String> callback2 = new AsyncCallback<String>() {
		public void onFailure(Throwable caught) {
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(String result) {
			Window.alert(result);
		}
	};
	private Button applyButton;
	private CheckBox is_enabled, keep_sessions;
	private TextBox allow_from, timeout, redirect_url;
	/**
	 * Filled from the status record named num_active.
	 */
	private final Label number_of_active;

	public AuthServiceView() {
		VerticalPanel mainvp = new VerticalPanel();
		mainvp.setSpacing(5);
		// top table creation
		top_table = new Grid(6, 2);
		top_table.setWidget(0, 0, createLabel(Resources.MSG.authService_serviceEnabled()));
		is_enabled = new CheckBox();
		top_table.setWidget(0, 1, is_enabled);
		top_table.setWidget(1, 0, createLabel(Resources.MSG.authService_authAllowed()));
		allow_from = createTextBox();
		top_table.setWidget(1, 1, allow_from);
		top_table.setWidget(2, 0, createLabel(Resources.MSG.authService_inactivity()));
		timeout = createTextBox();
		top_table.setWidget(2, 1, timeout);
		top_table.setWidget(3, 0, createLabel(Resources.MSG.authService_redirect_url()));
		redirect_url = createTextBox();
		top_table.setWidget(3, 1, redirect_url);
		top_table.setWidget(4, 0, createLabel(Resources.MSG.authService_keepsessions()));
		keep_sessions = new CheckBox();
		top_table.setWidget(4, 1, keep_sessions);
		top_table.setWidget(5, 0, createLabel(""));
		applyButton = createButton(Resources.MSG.apply());
		top_table.setWidget(5, 1, applyButton);
		
		mainvp.add(top_table);
		
		HorizontalPanel h01 = new HorizontalPanel();
		h01.setSpacing(5);
		h01.add(createLabel(Resources.MSG.authService_numberUnits()));
		number_of_active = createLabel("");
		h01.add(number_of_active);
		mainvp.add(h01);
		
		// bottom table creation
		bottom_table = new FlexTable();
		bottom_table.setBorderWidth(1);
		bottom_table.setWidth("100%");
		bottom_table.setCellPadding(3);
		bottom_table.setCellSpacing(0);
		bottom_table_add_header_row();
		mainvp.add(bottom_table);
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.add(mainvp);
		
		VerticalPanel helpPanel = new VerticalPanel();
		helpPanel.setSpacing(5);
		helpPanel.add(createHelpButton("authService"));
		hp.add(helpPanel);
		
		initWidget(hp);
		
		wa.n4Svc.getAuthServiceInfo(callback);
	}

	/**
	 * Writes header row 0 and the table styling; it runs again after every removeAllRows, because
	 * that drops the header too.
	 */
	private void bottom_table_add_header_row() {
		bottom_table.getRowFormatter().addStyleName(0, "elementTable_H");
		bottom_table.addStyleName("elementTable_A");
		bottom_table.setWidget(0, 0, createBoldLabel(Resources.MSG.authService_sessionId()));
		bottom_table.setWidget(0, 1, createBoldLabel(Resources.MSG.authService_userName()));
		bottom_table.getFlexCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
		bottom_table.setWidget(0, 2, createBoldLabel(Resources.MSG.authService_address()));
		bottom_table.getFlexCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_CENTER);
		bottom_table.setWidget(0, 3, createBoldLabel(Resources.MSG.authService_activated()));
		bottom_table.getFlexCellFormatter().setHorizontalAlignment(0, 3, HasHorizontalAlignment.ALIGN_CENTER);
		bottom_table.setWidget(0, 4, createBoldLabel(Resources.MSG.authService_sessionLength()));
		bottom_table.getFlexCellFormatter().setHorizontalAlignment(0, 4, HasHorizontalAlignment.ALIGN_CENTER);
		bottom_table.setWidget(0, 5, createBoldLabel(Resources.MSG.authService_method()));
		bottom_table.setWidget(0, 6, createHTML("&nbsp;"));
	}

	protected void update_fields(Vector<obj4_unidata> result) {
		// Clearing first keeps rows from an earlier load from lingering when fewer sessions come
		// back.
		bottom_table.removeAllRows();
		bottom_table_add_header_row();
		
		// Session rows start at 2, so row 1 is left empty.
		int t = 2;
		for(obj4_unidata ud: result) {
			if (ud.getMod_name().equals("authservice")) {
				if (ud.getMod_key().equals("cfg")) {
					if (ud.getAttribute_name().equals("is_enabled")) {
						// Only the exact text "true" checks the box; any other value unchecks it.
						is_enabled.setValue(ud.getAttribute_value().equals("true"));
					} else
					if (ud.getAttribute_name().equals("allow_from")) {
						allow_from.setValue(ud.getAttribute_value());
					} else
					if (ud.getAttribute_name().equals("timeout")) {
						timeout.setText(ud.getAttribute_value());
					} else
					if (ud.getAttribute_name().equals("redirect_url")) {
						redirect_url.setText(ud.getAttribute_value());
					} else
					if (ud.getAttribute_name().equals("keep_sessions")) {
						keep_sessions.setValue(ud.getAttribute_value().equals("true"));
					}
				} else
				if (ud.getMod_key().equals("status")) {
					if (ud.getAttribute_name().equals("num_active")) {
						number_of_active.setText(ud.getAttribute_value());
					}
				}
			} else
			if (ud.getMod_name().equals("authservice_session")) {
				addToBottomTable(t++, ud);
			}
		}
	}

	/**
	 * attribute_value is read as space-separated name-value pairs, two tokens at a time, e.g.
	 * "logged_from h1 logged_at 5000 method m" gives address h1, login time 5000 ms and method m.
	 * Unknown names are skipped, and a name with no value after it makes data[i+1] throw.
	 */
	private void addToBottomTable(int rowid, obj4_unidata ud) {
		String[] data = ud.getAttribute_value().split(" ");
		long logged_at = 0;
		String activated = "", ipaddr = "", session_length = "", method = "unknown";

		for(int i=0;i<data.length;i+=2) {
			if (data[i].equals("logged_from")) {
				ipaddr = data[i+1];
			} else
			if (data[i].equals("logged_at")) {
				logged_at = Long.parseLong(data[i+1]);
			} else
			if (data[i].equals("method")) {
				method = data[i+1];
			}
		}
		// Without a logged_at pair the time stays 0, so the table shows the epoch and the length
		// counts from it.
		activated = new Date(logged_at).toString();
		// Whole seconds between the login and the client's current clock, e.g. a login at 5000 ms
		// seen at 65000 ms gives 60 followed by the seconds text.
		session_length = ((System.currentTimeMillis()-logged_at)/1000)+Resources.MSG.authService_seconds();
		
		// The session key and user name are escaped HTML; the parsed fields go in as plain labels.
		bottom_table.setWidget(rowid, 0, createHTML(SafeHtmlUtils.htmlEscape(ud.getMod_key())));
		bottom_table.setWidget(rowid, 1, createHTML(SafeHtmlUtils.htmlEscape(ud.getAttribute_name())));
		bottom_table.setWidget(rowid, 2, createLabel(ipaddr));
		bottom_table.setWidget(rowid, 3, createLabel(activated));
		bottom_table.setWidget(rowid, 4, createLabel(session_length));
		bottom_table.setWidget(rowid, 5, createLabel(method));
		Image im = new Image("/images/close.gif");
		im.addClickHandler(this);
		// The title carries the session key, which onClick reads back to know which session to log
		// off.
		im.setTitle(ud.getMod_key());
		bottom_table.setWidget(rowid, 6, im);
	}

	/**
	 * id starts at 1 and is pre-incremented, so the five records get ids 2 to 6. All use mod_name
	 * authservice and key cfg, the same shape update_fields reads.
	 */
	private void apply() {
		Vector<obj4_unidata> cfg = new Vector<obj4_unidata>();
		int id = 1;
		cfg.add(cfg_element(++id, "cfg", "is_enabled", is_enabled.getValue().toString()));
		cfg.add(cfg_element(++id, "cfg", "allow_from", allow_from.getText()));
		cfg.add(cfg_element(++id, "cfg", "timeout", timeout.getText()));
		cfg.add(cfg_element(++id, "cfg", "redirect_url", redirect_url.getText()));
		cfg.add(cfg_element(++id, "cfg", "keep_sessions", keep_sessions.getValue().toString()));
		wa.n4Svc.setAuthServiceInfo(cfg, callback2);
	}

	private obj4_unidata cfg_element(int id, String key, String name, String value) {
		obj4_unidata c = new obj4_unidata();
		c.setId(id);
		c.setMod_name("authservice");
		c.setMod_key(key);
		c.setAttribute_name(name);
		c.setAttribute_value(value);
		return c;
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() instanceof Button) {
			Button b = (Button) event.getSource();
			if (b == applyButton) {
				// In the demo version apply only shows a notice and sends nothing.
				if(Webadmin.getInstance().isDemoVersion()) {
					Window.alert(Resources.MSG.changingNotSupported());
				} else {
					apply();
				}
			}
		} else
		if (event.getSource() instanceof Image) {
			Image im = (Image) event.getSource();
			String p = im.getTitle();
			// Declining the confirmation sends nothing; the callback below is built either way but
			// then goes unused.
			boolean c = Window.confirm(Resources.MSG.authService_forciblyDisconnect(p));
			AsyncCallback<Boolean> callback_x = new AsyncCallback<Boolean>() {
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}
				public void onSuccess(Boolean result) {
					// The view is reloaded only when the server returns true.
					if (result) 
						wa.n4Svc.getAuthServiceInfo(callback);
				}
			};
			if (c) {
				// The title must parse as a long, or Long.parseLong throws NumberFormatException
				// before any request is sent.
				wa.n4Svc.setAuthServiceForceLogoff(Long.parseLong(p), callback_x);
			}
		}
	}
}
