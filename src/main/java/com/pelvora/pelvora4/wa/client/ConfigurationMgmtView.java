/*
 * Builds the administrator page for configuration storage, backups, organisation details and
 * system options, and moves its settings to and from the server as attribute records. refresh
 * sends two collection queries. The backup_restore records are spread by update_fields over the
 * backup and system controls, and the self_property records are written by fillProperty into the
 * organisation grid. apply reads the controls back into records of the same shape and sends them
 * in one setElementCollection call; that reply, like the replies to the save, backup and restore
 * commands, goes through callback2, which shows a message and calls refresh again. XML import
 * takes two steps: choosing a file posts the form, and the import button becomes usable only after
 * the upload reply starts with OK.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.BackupMethod;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Iterator;
import java.util.Vector;

/**
 * The view is its own click handler; onClick tells the buttons apart by comparing the event source
 * with the button fields.
 */
public class ConfigurationMgmtView extends BaseView implements ClickHandler {

	public Grid table;
	private Webadmin wa = Webadmin.getInstance();
	/**
	 * Receives the backup_restore records requested by refresh; any failure goes to the shared
	 * exception handler.
	 */
	private AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
		public void onFailure(Throwable caught) {
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(dataset result) {
			update_fields(result);
		}
	};
	/**
	 * Shared reply handler for apply and for the server commands. The reply string is treated as a
	 * message key and shown localised when a constant of that name exists, then the page reloads
	 * so the controls show the stored state.
	 */
	private AsyncCallback<String> callback2 = new AsyncCallback<String>() {
		public void onFailure(Throwable caught) {
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(String result) {
			String loc_result = result;
			// getString throws when no constant has that key; the empty catch then leaves the raw
			// server text to be shown.
			try {
				loc_result = Resources.CONST.getString(result);
			}
			catch (Exception e) {
			}
			Window.alert(loc_result);
			refresh();
		}
	};

	private Button applyButton, refreshButton, save_now, backup_now, restore_now;
	private Button b_import, b_export;
	private Button sql_backup_now;

	private CheckBox xmlPeriodicBackupBox;
	private CheckBox sqlPeriodicBackupBox;
	private ListBox backupMethodBox;
	private TextBox url, username;
	private TextBox password;
	private Label xml_last_saved, xml_last_backed, xml_last_backed_status;
	private Label sql_last_backed, sql_last_backed_status;
	private CheckBox sys_globalmon, sys_globalmon_url, sys_skip_internal_traffic;

	private FormPanel form;
	private FileUpload file_upload;
	private final Label status;
	/**
	 * Pieces of the last upload reply split on '-': [0] is the OK marker, and [1] and [2] are
	 * later passed to importConfig.
	 */
	private String[] xml_file_result;

	private Grid orgPropertyGrid;
	/**
	 * Receives the self_property records requested by refresh and fills the organisation grid from
	 * them.
	 */
	private AsyncCallback<dataset> propCallback = new AsyncCallback<dataset>() {
		public void onFailure(Throwable caught) {
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(dataset result) {
			fillProperty(result.elements);
		}
	};
	private TextBox sys_remotecheckin_key;
	private CheckBox sys_enable_remotecheckin;
	private CheckBox notifyUpdatesBox;
	private ListBox urlActionBox;
	private CheckBox custAutoLoginStatic;
	private CheckBox custAutoLoginDynamic;

	/**
	 * Builds four framed sections (XML configuration, SQL storage, organisation properties, system
	 * properties) above the apply and refresh buttons, with a help button beside them, then loads
	 * the current values.
	 */
	public ConfigurationMgmtView() {
		super();
		VerticalPanel mainvp = new VerticalPanel();
		mainvp.setSpacing(5);

		DecoratorPanel dp_xml = new DecoratorPanel();
		VerticalPanel vp_xml = new VerticalPanel();
		vp_xml.setSpacing(5);
		HTML ht1 = new HTML("<h3>" + Resources.MSG.config_configuration() + "</h3>");
		vp_xml.add(ht1);

		HorizontalPanel h0 = createHorizontalPanel();
		h0.add(createLabel(Resources.MSG.config_lastSaved()));
		xml_last_saved = createLabel("");
		h0.add(xml_last_saved);
		vp_xml.add(h0);

		HorizontalPanel h02 = createHorizontalPanel();
		Label lab0 = new Label(Resources.MSG.config_lastBacked());
		h02.add(lab0);
		xml_last_backed = createLabel("...");
		h02.add(xml_last_backed);
		h02.add(createLabel(Resources.MSG.config_status()));
		xml_last_backed_status = createLabel("...");
		h02.add(xml_last_backed_status);
		vp_xml.add(h02);

		HorizontalPanel h1 = createHorizontalPanel();
		save_now = createButton(Resources.MSG.config_saveNow());
		h1.add(save_now);
		h1.add(createLabel("     "));
		backup_now = createButton(Resources.MSG.config_saveAndBackup());
		h1.add(backup_now);
		h1.add(new Label("     "));
		restore_now = createButton(Resources.MSG.config_restore());
		h1.add(restore_now);
		vp_xml.add(h1);

		HorizontalPanel h3 = createHorizontalPanel();
		Label lab2 = createLabel(Resources.MSG.config_useMethod());
		h3.add(lab2);
		backupMethodBox = new ListBox();
		backupMethodBox.setStyleName("plainText");
		// update_fields selects an entry directly by the stored number, so inserting or reordering
		// an item here shifts the meaning of every stored method.
		backupMethodBox.addItem(Resources.MSG.config_localPath(), BackupMethod.local.name());
		backupMethodBox.addItem("FTP server", BackupMethod.ftp.name());
		backupMethodBox.addItem("SCP server", BackupMethod.scp.name());
		h3.add(backupMethodBox);
		Label lab3 = createLabel(Resources.MSG.config_urlOrPath());
		h3.add(lab3);
		url = createTextBox();
		url.setMaxLength(40);
		url.setVisibleLength(40);
		h3.add(url);

		vp_xml.add(h3);

		HorizontalPanel h4 = createHorizontalPanel();
		Label lab4 = createLabel(Resources.MSG.config_username());
		h4.add(lab4);
		username = createTextBox();
		username.setMaxLength(20);
		username.setVisibleLength(20);
		h4.add(username);
		Label lab5 = createLabel(Resources.MSG.config_password());
		h4.add(lab5);
		password = createPassBox("");
		password.setMaxLength(40);
		password.setVisibleLength(20);
		h4.add(password);
		vp_xml.add(h4);

		HorizontalPanel h2 = createHorizontalPanel();

		Label lab1 = createLabel(Resources.MSG.config_enableBackup());
		h2.add(lab1);
		xmlPeriodicBackupBox = new CheckBox();
		h2.add(xmlPeriodicBackupBox);
		vp_xml.add(h2);

		HorizontalPanel h5 = createHorizontalPanel();

		b_export = createButton(Resources.MSG.config_export());
		h5.add(b_export);
		vp_xml.add(h5);

		// import xml configuration from file
		form = new FormPanel();
		// Posts to the upload path under the module base URL; multipart encoding is needed for the
		// file field to be sent.
		form.setAction(GWT.getModuleBaseURL() + "upload");
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setMethod(FormPanel.METHOD_POST);

		form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				String res = event.getResults();
				// Example: a reply "OK-2048-x" splits into OK, 2048 and x, enables import and
				// shows 2048 bytes. Any reply not starting with OK keeps import disabled and shows
				// part [1] as the reason.
				xml_file_result = res.split("-");
				if (xml_file_result[0].equals("OK")) {
					b_import.setEnabled(true);
					status.setText(Resources.MSG.config_analyzed() + xml_file_result[1] + " bytes, configuration file last saved: "
							+ xml_file_result[2]);
				}
				else {
					b_import.setEnabled(false);
					status.setText(Resources.MSG.config_uploadedBroken() + xml_file_result[1]);
				}
			}

		});
		FlexTable h6 = new FlexTable();

		form.setWidget(h6);
		b_import = createButton(Resources.MSG.config_import());
		h6.setWidget(0, 0, b_import);
		// Stays disabled until an upload reply starts with OK.
		b_import.setEnabled(false);
		h6.setWidget(0, 1, new Label(Resources.MSG.config_from()));

		file_upload = new FileUpload();
		// The field name is the multipart part name that the upload handler receives.
		file_upload.setName("XMLUpload");
		h6.setWidget(0, 2, file_upload);
		file_upload.setStyleName("plainText");
		file_upload.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				// The upload starts as soon as a file is picked; there is no separate upload
				// button.
				form.submit();
			}
		});

		// The status label spans all three columns of the second row, under the button, caption
		// and file field.
		h6.getFlexCellFormatter().setColSpan(1, 0, 3);
		status = createLabel("  ");
		h6.setWidget(1, 0, status);

		vp_xml.add(form);
		dp_xml.add(vp_xml);
		mainvp.add(dp_xml);

		DecoratorPanel dp_sql = new DecoratorPanel();
		VerticalPanel vp_sql = new VerticalPanel();
		vp_sql.setSpacing(5);
		HTML ht2 = new HTML("<h3>" + Resources.MSG.config_sqlStorage() + "</h3>");
		vp_sql.add(ht2);
		HorizontalPanel h03 = createHorizontalPanel();
		h03.add(createLabel(Resources.MSG.config_lastBacked()));
		sql_last_backed = createLabel("...");
		h03.add(sql_last_backed);
		h03.add(createLabel(Resources.MSG.config_status()));
		this.sql_last_backed_status = createLabel("...");
		h03.add(sql_last_backed_status);
		vp_sql.add(h03);

		HorizontalPanel h8 = createHorizontalPanel();
		sql_backup_now = createButton(Resources.MSG.config_backup());
		h8.add(sql_backup_now);
		vp_sql.add(h8);
		HorizontalPanel h7 = createHorizontalPanel();
		Label lab6 = createLabel(Resources.MSG.config_enableAutoBackup());
		h7.add(lab6);
		sqlPeriodicBackupBox = new CheckBox();
		h7.add(sqlPeriodicBackupBox);
		vp_sql.add(h7);
		dp_sql.add(vp_sql);
		mainvp.add(dp_sql);

		Widget wprop = createOrgPropertyPanel();
		mainvp.add(wprop);

		DecoratorPanel dp_sys = new DecoratorPanel();
		VerticalPanel vp_sys = new VerticalPanel();
		vp_sys.setSpacing(5);

		HTML htsys = new HTML("<h3>" + Resources.MSG.config_sys_properties() + "</h3>");
		vp_sys.add(htsys);

		HorizontalPanel h9a = createHorizontalPanel();
		Label lab9a = createLabel(Resources.MSG.config_sys_globalmon());
		h9a.add(lab9a);
		sys_globalmon = new CheckBox();
		h9a.add(sys_globalmon);
		vp_sys.add(h9a);

		HorizontalPanel h9b = createHorizontalPanel();
		Label lab9b = createLabel(Resources.MSG.config_sys_globalmon_url());
		h9b.add(lab9b);
		sys_globalmon_url = new CheckBox();
		h9b.add(sys_globalmon_url);
		vp_sys.add(h9b);

		HorizontalPanel h9b2 = createHorizontalPanel();
		Label lab9b2 = createLabel(Resources.MSG.config_sys_skip_internal_traffic());
		h9b2.add(lab9b2);
		sys_skip_internal_traffic = new CheckBox();
		h9b2.add(sys_skip_internal_traffic);
		vp_sys.add(h9b2);

		HorizontalPanel h10 = createHorizontalPanel();
		Label lab10 = createLabel(Resources.MSG.config_enable_remotecheckin());
		h10.add(lab10);
		sys_enable_remotecheckin = new CheckBox();
		h10.add(sys_enable_remotecheckin);
		// Keeps the key box editable only while remote check-in is ticked; update_fields repeats
		// this after loading values.
		sys_enable_remotecheckin.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				if (sys_enable_remotecheckin.getValue()) sys_remotecheckin_key.setEnabled(true);
				else
					sys_remotecheckin_key.setEnabled(false);
			}

		});
		vp_sys.add(h10);

		HorizontalPanel h11 = createHorizontalPanel();
		Label lab11 = createLabel(Resources.MSG.config_remotecheckin_key());
		h11.add(lab11);
		sys_remotecheckin_key = createTextBox();
		h11.add(sys_remotecheckin_key);
		vp_sys.add(h11);

		HorizontalPanel h12 = createHorizontalPanel();
		Label lab12 = createLabel(Resources.MSG.config_notify_updates());
		h12.add(lab12);
		this.notifyUpdatesBox = new CheckBox();
		h12.add(notifyUpdatesBox);
		vp_sys.add(h12);

		HorizontalPanel h13 = createHorizontalPanel();
		Label lab13 = createLabel(Resources.MSG.config_url_action());
		h13.add(lab13);
		urlActionBox = new ListBox();
		urlActionBox.setStyleName("plainText");
		// The item values, not the captions, are what apply sends as root_url and what
		// update_fields matches when loading.
		urlActionBox.addItem(Resources.MSG.config_theme0(), "red");
		urlActionBox.addItem(Resources.MSG.config_theme1(), "blue");
		urlActionBox.addItem(Resources.MSG.config_theme_vpn(), "vpn");
		urlActionBox.addItem(Resources.MSG.config_block_user(), "block");
		urlActionBox.addItem(Resources.MSG.config_redirect_admin(), "webadmin");
		urlActionBox.addItem(Resources.MSG.config_redirect_authsvc(), "authsvc");
		h13.add(urlActionBox);
		vp_sys.add(h13);

		HorizontalPanel h14s = createHorizontalPanel();
		Label lab14s = createLabel(Resources.MSG.config_cust_autologin_static());
		h14s.add(lab14s);
		custAutoLoginStatic = new CheckBox();
		h14s.add(custAutoLoginStatic);
		vp_sys.add(h14s);
		HorizontalPanel h14d = createHorizontalPanel();
		Label lab14d = createLabel(Resources.MSG.config_cust_autologin_dynamic());
		h14d.add(lab14d);
		custAutoLoginDynamic = new CheckBox();
		h14d.add(custAutoLoginDynamic);
		vp_sys.add(h14d);

		dp_sys.add(vp_sys);
		mainvp.add(dp_sys);

		HorizontalPanel h_bottom = createHorizontalPanel();
		h_bottom.setSpacing(10);
		applyButton = createButton(Resources.MSG.apply());
		h_bottom.add(applyButton);
		refreshButton = createButton(Resources.MSG.refresh());
		h_bottom.add(refreshButton);
		mainvp.add(h_bottom);

		// Runs only after every control that roleFailure disables has been created.
		checkRole(RoleModel.Role.SystemAdmin);

		HorizontalPanel hp = new HorizontalPanel();
		hp.add(mainvp);
		VerticalPanel helpPanel = new VerticalPanel();
		helpPanel.setSpacing(5);
		helpPanel.add(createHelpButton("config"));
		hp.add(helpPanel);
		initWidget(hp);
		// The first load happens here, so the page shows server values as soon as it is built.
		refresh();
	}

	/**
	 * The grid has exactly 13 rows for the 13 fields added below, and r ends at 13. Each text
	 * box's name is also the attribute name that fillProperty and updateProperties match, so
	 * renaming a box breaks the link to its stored record.
	 */
	private Widget createOrgPropertyPanel() {
		DecoratorPanel dp = new DecoratorPanel();
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(5);
		vp.add(new HTML("<h3>" + Resources.MSG.config_org_property() + "</h3>"));
		orgPropertyGrid = new Grid(13, 2);
		orgPropertyGrid.setWidth("500px");
		orgPropertyGrid.setCellPadding(0);
		orgPropertyGrid.setCellSpacing(2);
		int r = 0;
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.name()));
		TextBox nameText = createTextBox();
		nameText.setWidth("100%");
		nameText.setName("name");
		orgPropertyGrid.setWidget(r++, 1, nameText);

		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.inn()));
		TextBox innText = createTextBox();
		innText.setMaxLength(12);
		innText.setName("inn");
		orgPropertyGrid.setWidget(r++, 1, innText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.kpp()));
		TextBox kppText = createTextBox();
		kppText.setMaxLength(9);
		kppText.setName("kpp");
		orgPropertyGrid.setWidget(r++, 1, kppText);

		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.address()));
		TextBox adrText = createTextBox();
		adrText.setWidth("100%");
		adrText.setName("address");
		orgPropertyGrid.setWidget(r++, 1, adrText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.phone()));
		TextBox phoneText = createTextBox();
		phoneText.setName("phone");
		orgPropertyGrid.setWidget(r++, 1, phoneText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.fax()));
		TextBox faxText = createTextBox();
		faxText.setName("fax");
		orgPropertyGrid.setWidget(r++, 1, faxText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.emailAddress()));
		TextBox emailText = createTextBox();
		emailText.setWidth("100%");
		emailText.setName("email");
		orgPropertyGrid.setWidget(r++, 1, emailText);

		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.bank()));
		TextBox bankText = createTextBox();
		bankText.setWidth("100%");
		bankText.setName("bank");
		orgPropertyGrid.setWidget(r++, 1, bankText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.bik()));
		TextBox bikText = createTextBox();
		bikText.setMaxLength(9);
		bikText.setName("bik");
		orgPropertyGrid.setWidget(r++, 1, bikText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.corrAcc()));
		TextBox caText = createTextBox();
		caText.setMaxLength(20);
		caText.setName("corrAcc");
		orgPropertyGrid.setWidget(r++, 1, caText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.account_num()));
		TextBox accText = createTextBox();
		accText.setMaxLength(20);
		accText.setName("account");
		orgPropertyGrid.setWidget(r++, 1, accText);

		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.chief()));
		TextBox chiefText = createTextBox();
		chiefText.setWidth("100%");
		chiefText.setName("chief");
		orgPropertyGrid.setWidget(r++, 1, chiefText);
		orgPropertyGrid.setWidget(r, 0, createHTML(Resources.MSG.nds()));
		TextBox ndsText = createTextBox();
		ndsText.setMaxLength(5);
		ndsText.setName("nds");
		orgPropertyGrid.setWidget(r++, 1, ndsText);
		vp.add(orgPropertyGrid);
		dp.add(vp);
		return dp;
	}

	/**
	 * Walks the value column of every grid row, finds the record whose attribute name equals the
	 * box name, and fills the box. A box with no record, or with a record that has no value, is
	 * cleared to empty. A record whose mod_key is readonly disables its box, and nothing here
	 * enables it again.
	 */
	private void fillProperty(Vector<obj4> elements) {
		for (int r = 0; r < orgPropertyGrid.getRowCount(); r++) {
			Widget widget = orgPropertyGrid.getWidget(r, 1);
			if (widget instanceof TextBoxBase) {
				TextBoxBase w = (TextBoxBase) widget;
				obj4_unidata obj = findParam(w.getName(), elements);
				if (obj != null && ("readonly").equals(obj.getMod_key())) w.setEnabled(false);
				w.setText(obj != null && obj.getAttribute_value() != null ? obj.getAttribute_value() : "");
			}
		}
	}

	/**
	 * Linear search that returns the first match. Each element is cast to obj4_unidata, so the
	 * collection must hold only that type, and a record with a null attribute name would throw.
	 */
	private obj4_unidata findParam(String name, Vector<obj4> elements) {
		for (obj4 obj : elements)
			if (((obj4_unidata) obj).getAttribute_name().equals(name)) return (obj4_unidata) obj;
		return null;
	}

	/**
	 * Turns each grid text box into a self_property record named after the box, with the trimmed
	 * text as its value. A disabled box is marked readonly, so the flag that fillProperty read in
	 * is sent back unchanged.
	 */
	private Vector<obj4_unidata> updateProperties() {
		final Vector<obj4_unidata> properties = new Vector<obj4_unidata>();
		for (int r = 0; r < orgPropertyGrid.getRowCount(); r++) {
			Widget widget = orgPropertyGrid.getWidget(r, 1);
			if (widget instanceof TextBoxBase) {
				TextBoxBase w = (TextBoxBase) widget;
				if (w.getText() != null) {
					String t = w.getText().trim();
					if (t.length() >= 0) {
						obj4_unidata obj = new obj4_unidata();
						obj.setId(-1);
						obj.setMod_name("self_property");
						obj.setAttribute_name(w.getName());
						obj.setAttribute_value(t);
						if (!w.isEnabled()) obj.setMod_key("readonly"); // not edit!
						properties.add(obj);
					}
				}
			}
		}
		return properties;
	}

	/**
	 * Base-class hook that limits the page to viewing: upload, apply, import, export, every save,
	 * backup and restore button, and both periodic-backup boxes are disabled. Refresh and the
	 * system property controls stay usable.
	 */
	@Override
	protected void roleFailure() {
		this.file_upload.setEnabled(false);
		applyButton.setEnabled(false);
		xmlPeriodicBackupBox.setEnabled(false);
		sql_backup_now.setEnabled(false);
		sqlPeriodicBackupBox.setEnabled(false);
		b_import.setEnabled(false);
		b_export.setEnabled(false);
		save_now.setEnabled(false);
		backup_now.setEnabled(false);
		restore_now.setEnabled(false);
	}

	/**
	 * Dispatches each record first on mod_key (xml, sql, sys) and then on attribute name; other
	 * keys or names are ignored. Each element must be an obj4_unidata with a non-null mod_key and
	 * attribute name, because equals and the parses are called on them directly.
	 */
	protected void update_fields(dataset result) {
		int j = result.elements.size();
		for (int i = 0; i < j; i++) {
			obj4_unidata ud = (obj4_unidata) result.elements.elementAt(i);

			// For xml, method is parsed as a list index: a stored 2 selects the third item, scp,
			// and a non-numeric value throws NumberFormatException.
			if (ud.getMod_key().equals("xml")) {
				// === XML file configuration ===
				if (ud.getAttribute_name().equals("enable_periodic")) xmlPeriodicBackupBox.setValue(ud.getAttribute_value().equals("true"));
				else if (ud.getAttribute_name().equals("method")) backupMethodBox.setSelectedIndex(Integer.parseInt(ud.getAttribute_value()));
				else if (ud.getAttribute_name().equals("url")) url.setText(ud.getAttribute_value());
				else if (ud.getAttribute_name().equals("username")) username.setText(ud.getAttribute_value());
				else if (ud.getAttribute_name().equals("password")) password.setText(ud.getAttribute_value());
				else if (ud.getAttribute_name().equals("last_saved")) {
					// safeParseLong falls back to 0 when the stored timestamp does not parse.
					xml_last_saved.setText(WAUtils.longDateToText(WAUtils.safeParseLong(ud.getAttribute_value(), 0)));
				}
				else if (ud.getAttribute_name().equals("last_backed")) {
					xml_last_backed.setText(WAUtils.longDateToText(WAUtils.safeParseLong(ud.getAttribute_value(), 0)));
				}
				else if (ud.getAttribute_name().equals("last_backed_status")) xml_last_backed_status.setText(ud.getAttribute_value());
			}
			else if (ud.getMod_key().equals("sql")) {
				// === SQL DB backup configuration ===
				if (ud.getAttribute_name().equals("enable_periodic")) {
					sqlPeriodicBackupBox.setValue(ud.getAttribute_value().equals("true"));
				}
				else if (ud.getAttribute_name().equals("last_backed")) {
					sql_last_backed.setText(WAUtils.longDateToText(WAUtils.safeParseLong(ud.getAttribute_value(), 0)));
				}
				else if (ud.getAttribute_name().equals("last_backed_status")) {
					sql_last_backed_status.setText(ud.getAttribute_value());
				}
			}
			else if (ud.getMod_key().equals("sys")) {
				if (ud.getAttribute_name().equals("global_monitoring")) {
					// equals("true") is case-sensitive, so TRUE leaves the box unticked, while the
					// Boolean.parseBoolean branches below accept any case and treat null as false.
					sys_globalmon.setValue(ud.getAttribute_value().equals("true"));
				}
				else if (ud.getAttribute_name().equals("global_monitoring_url")) {
					sys_globalmon_url.setValue(ud.getAttribute_value().equals("true"));
				}
				else if (ud.getAttribute_name().equals("skip_internal_traffic")) {
					sys_skip_internal_traffic.setValue(ud.getAttribute_value().equals("true"));
				}
				else if (ud.getAttribute_name().equals("remote_checkin")) {
					sys_enable_remotecheckin.setValue(ud.getAttribute_value().equals("true"));
				}
				else if (ud.getAttribute_name().equals("remote_checkin_key")) {
					sys_remotecheckin_key.setText(ud.getAttribute_value());
				}
				else if (ud.getAttribute_name().equals("notify_updates")) {
					notifyUpdatesBox.setValue(Boolean.parseBoolean(ud.getAttribute_value()));
				}
				else if (ud.getAttribute_name().equals("root_url")) {
					// Selects the first item whose value equals the stored root_url; if none
					// matches, the previous selection stays.
					for (int n = 0; n < urlActionBox.getItemCount(); n++) {
						if (urlActionBox.getValue(n).equals(ud.getAttribute_value())) {
							urlActionBox.setSelectedIndex(n);
							break;
						}
					}
				}
				else if (ud.getAttribute_name().equals("cust_autologin_static")) {
					custAutoLoginStatic.setValue(Boolean.parseBoolean(ud.getAttribute_value()));
				}
				else if (ud.getAttribute_name().equals("cust_autologin_dynamic")) {
					custAutoLoginDynamic.setValue(Boolean.parseBoolean(ud.getAttribute_value()));
				}
			}
		}
		// Done once after the loop so the key box matches the loaded checkbox; setValue without a
		// fire flag raises no click event, so the checkbox handler does not run.
		sys_remotecheckin_key.setEnabled(sys_enable_remotecheckin.getValue());
	}

	/**
	 * Validates the remote check-in key, then gathers every setting into one collection:
	 * backup_restore records from cfg_element for xml, sql and sys, plus the self_property records
	 * from the grid. All of them are stored in a single call.
	 */
	private void apply() {
		// The check runs only when check-in is ticked and the box is not empty, so an empty key is
		// saved as it is. The key is trimmed and lowercased only for the check; the untrimmed text
		// is what gets stored.
		if (sys_enable_remotecheckin.getValue() && sys_remotecheckin_key.getText().length() > 0) {
			// key is valid when its character sum is a multiple of 256 and it has at least 8 characters
			char[] key = sys_remotecheckin_key.getText().trim().toLowerCase().toCharArray();
			// k is a char, so the sum wraps modulo 65536, which is a multiple of 256, so the check
			// is unaffected, though the alert may show the wrapped sum. Example: abcdefgh sums to
			// 804, 804 % 256 = 36, so it is rejected and the alert shows (804).
			char k = 0;
			for (int i = 0; i < key.length; i++)
				k += key[i];
			if (k % 256 != 0 || key.length < 8) {
				Window.alert(Resources.MSG.config_remotecheckin_key() + " " + Resources.MSG.config_remotecheckin_wrong() + "(" + (int) k
						+ ")");
				return;
			}
		}
		Vector<obj4> cfg = new Vector<obj4>();
		cfg.add(cfg_element("xml", "enable_periodic", xmlPeriodicBackupBox.getValue().toString()));
		// The backup method is sent as the list index, not the item value. The order of
		// backupMethodBox's items (local, ftp, scp) must stay in step with the stored values.
		cfg.add(cfg_element("xml", "method", Integer.toString(backupMethodBox.getSelectedIndex())));
		cfg.add(cfg_element("xml", "url", url.getText()));
		cfg.add(cfg_element("xml", "username", username.getText()));
		cfg.add(cfg_element("xml", "password", password.getText()));

		cfg.add(cfg_element("sql", "enable_periodic", sqlPeriodicBackupBox.getValue().toString()));

		for (obj4_unidata obj : updateProperties()) {
			cfg.add(obj);
		}

		cfg.add(cfg_element("sys", "global_monitoring", sys_globalmon.getValue().toString()));
		cfg.add(cfg_element("sys", "global_monitoring_url", sys_globalmon_url.getValue().toString()));
		cfg.add(cfg_element("sys", "skip_internal_traffic", sys_skip_internal_traffic.getValue().toString()));
		cfg.add(cfg_element("sys", "remote_checkin", sys_enable_remotecheckin.getValue().toString()));
		cfg.add(cfg_element("sys", "remote_checkin_key", sys_remotecheckin_key.getText()));
		cfg.add(cfg_element("sys", "notify_updates", notifyUpdatesBox.getValue().toString()));
		cfg.add(cfg_element("sys", "root_url", urlActionBox.getValue(urlActionBox.getSelectedIndex())));
		cfg.add(cfg_element("sys", "cust_autologin_static", custAutoLoginStatic.getValue().toString()));
		cfg.add(cfg_element("sys", "cust_autologin_dynamic", custAutoLoginDynamic.getValue().toString()));

		// The reply goes to callback2, which shows it and reloads the page.
		wa.n4Svc.setElementCollection(cfg, "unidata", callback2);
	}

	/**
	 * Every record built here carries id 1 and mod_name backup_restore, the mod_name that refresh
	 * queries, so saved values come back through update_fields.
	 */
	private obj4_unidata cfg_element(String key, String name, String value) {
		obj4_unidata c = new obj4_unidata();
		c.setId(1);
		c.setMod_name("backup_restore");

		c.setMod_key(key);
		c.setAttribute_name(name);
		c.setAttribute_value(value);
		return c;
	}

	private void refresh() {
		// Two independent requests; their replies may arrive in either order, since each one fills
		// only its own controls.
		wa.n4Svc.getElementCollection("mod_name=backup_restore", 1, java.lang.Integer.MAX_VALUE, "unidata", callback);
		wa.n4Svc.getElementCollection("mod_name=" + "self_property", 1, java.lang.Integer.MAX_VALUE, "unidata",
				propCallback);
	}

	/**
	 * Apply, restore and import are refused with a message on a demo instance; save, backup and
	 * SQL backup commands are sent regardless. Restore and import also ask for confirmation first.
	 */
	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() instanceof Button) {
			Button b = (Button) event.getSource();
			if (b == refreshButton) {
				refresh();
			}
			else if (b == applyButton) {
				if (Webadmin.getInstance().isDemoVersion()) Window.alert(Resources.MSG.changingNotSupported());
				else {
					apply();
				}
			}
			else if (b == save_now) {
				// Each command reply is shown through callback2, which then refreshes the page.
				wa.n4Svc.execCommand("savecfg", callback2);
			}
			else if (b == backup_now) {
				wa.n4Svc.execCommand("backupcfg", callback2);
			}
			else if (b == restore_now) {
				if (Webadmin.getInstance().isDemoVersion()) {
					Window.alert(Resources.MSG.changingNotSupported());
				}
				else {
					if (Window.confirm(Resources.MSG.config_restoring())) {
						wa.n4Svc.execCommand("restorecfg", callback2);
					}
				}
			}
			else if (b == b_export) {
				// Setting the src of the __download element to the export URL makes the browser
				// fetch the file without leaving the page.
				Element downloadIframe = RootPanel.get("__download").getElement();
				DOM.setElementAttribute(downloadIframe, "src", "/gwt/run?xmlcfg");
			}
			else if (b == b_import) {
				// Nothing happens until a file is chosen; after that, the size and saved-time
				// parts of the last upload reply are passed to importConfig.
				if (file_upload.getFilename().isEmpty()) return;
				if (Webadmin.getInstance().isDemoVersion()) {
					Window.alert(Resources.MSG.changingNotSupported());
				}
				else {
					if (Window.confirm(Resources.MSG.config_restoring())) {
						wa.n4Svc.importConfig(xml_file_result[1], xml_file_result[2], new AsyncCallback<String>() {

							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}

							@Override
							public void onSuccess(String result) {
								// After a successful import the report service is reloaded; the
								// result alert is shown at once, without waiting for that reload
								// to finish.
								wa.n4ReportService.reload(new AsyncCallback<Void>() {

									@Override
									public void onFailure(Throwable caught) {
										new WebadminExceptionHandler(caught);
									}

									@Override
									public void onSuccess(Void result) {
									}

								});
								Window.alert(result);
							}

						});
					}
				}

			}
			else if (b == sql_backup_now) {
				// SQL backup has no demo check or confirmation; its reply is shown through
				// callback2 like the other commands.
				wa.n4Svc.execCommand("backupdb", callback2);
			}
		}
	}
}
