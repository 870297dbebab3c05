/*
 * Shows and edits the credentials kept among a service's persistent parameters: a read-only login,
 * a password with show and generate controls, start and last-use times, and a speed pair. The
 * constructor makes sure persistent is a list, then init builds the dialog. createGrid looks up
 * the "credentials" entry and fills rows from it. The password widget is swapped between plain and
 * masked boxes while keeping its text, and apply writes the current text into the credentials
 * entry.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.BaseView;

import java.util.Date;
import java.util.Vector;

public class GuestServiceEditor extends AbstractSpecificEditor {
	private obj4_service service;
	private TextBox tb_wu; // login
	private HTML checkNameLabel;

	private HorizontalPanel passPanel;
	private TextBox tb_wp; // password
	private CheckBox showPassBox;
	private Button genPassButton;
	private Grid grid;

	public GuestServiceEditor(obj4_service service) {
		this.service = service;
		// Creating the list here lets findParam and createGrid iterate and append without null
		// checks.
		if (service.persistent == null) {
			service.persistent = new Vector<obj4_unidata>();
		}
		setText(Resources.MSG.serviceSpecific());
		init();
	}

	@Override
	protected void refresh() {
		if (grid != null) {
			// createGrid replaces the grid field, so the old grid must be removed first or both
			// would sit in the scroller.
			scroller.remove(grid);
		}
		scroller.add(createGrid());
	}

	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == showPassBox) {
			replacePassBox();
		} else if (event.getSource() == genPassButton) {
			generatePassword();
		} else {
			super.onClick(event);
		}
	}

	@Override
	protected void apply() {
		// tb_wp is created only when a credentials entry with a key exists; without it there is
		// nothing to write back.
		if (tb_wp == null) {
			return;
		}
		// findParam appends a new credentials entry when none exists, so the null check does not
		// trigger with the shown findParam.
		obj4_unidata obj = findParam("credentials");
		if (obj != null) {
			obj.setAttribute_value(tb_wp.getText());
		}
	}

	private void generatePassword() {
		// Eight characters from WAUtils; the checkbox is ticked so the new password is shown in
		// plain text.
		char[] buf = WAUtils.genPassword(8);
		tb_wp.setText(new String(buf));
		showPassBox.setValue(true);
		replacePassBox();
	}

	private void replacePassBox() {
		// The box is replaced rather than restyled: its text is copied out, the old box removed,
		// and a plain or masked box with the same text added; tb_wp must point at the new box
		// because apply reads it.
		String pass = tb_wp.getText();
		passPanel.remove(tb_wp);
		if (showPassBox.getValue()) {
			tb_wp = createTextBox(pass);
		} else {
			tb_wp = createPassBox(pass);
		}
		passPanel.add(tb_wp);
	}

	/**
	 * Returns the first entry whose mod_name equals name and sets its is_test to 1; otherwise
	 * appends a new entry with that name and is_test 1. name must not be null.
	 */
	private obj4_unidata findParam(String name) {
		for (obj4_unidata obj : service.persistent) {
			if (name.equals(obj.getMod_name())) {
				obj.setIs_test(1);
				return obj;
			}
		}

		obj4_unidata obj = new obj4_unidata();
		obj.setIs_test(1);
		obj.setMod_name(name);
		service.persistent.add(obj);
		return obj;
	}

	@Override
	protected Grid createGrid() {

		// Six rows by two columns: header, login, password, started, last used and parameters.
		final int BIG = 6;
		grid = new Grid(BIG, 2);

		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");
		grid.setBorderWidth(1);
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		grid.getColumnFormatter().setWidth(0, "120px");

		grid.setWidget(0, 0, createBoldLabel(Resources.MSG.name()));
		grid.setWidget(0, 1, createBoldLabel(Resources.MSG.value()));

		grid.setWidget(1, 0, createBoldLabel(Resources.MSG
				.service_access_username()));

		int row = 2;
		grid.setWidget(row, 0, createBoldLabel(Resources.MSG
				.service_access_password()));

		obj4_unidata obj_c = null;
		// The loop does not stop at a match, so with several "credentials" entries the last one is
		// shown, while findParam updates the first.
		for (obj4_unidata t : service.persistent) {
			if ("credentials".equals(t.getMod_name()))
				obj_c = t;
		}
		// Without credentials or a key, only the header and the login and password labels are
		// filled; the value cells and the last three rows stay empty.
		if ((obj_c == null) || (obj_c.getMod_key() == null))
			return grid;

		HorizontalPanel hp = BaseView.createHorizontalPanel();
		// отображаем, что логин назначается автоматически
		tb_wu = createTextBox(obj_c.getAttribute_name());
		tb_wu.setEnabled(false);
		hp.add(tb_wu);
		checkNameLabel = createHTML("<span style=\"color:red;\">"
				+ Resources.MSG.customer_nameExists() + "</span>");
		checkNameLabel.setVisible(false);
		hp.add(checkNameLabel);
		grid.setWidget(1, 1, hp);

		passPanel = new HorizontalPanel();
		passPanel.setSpacing(0);
		tb_wp = createPassBox(obj_c.getAttribute_value());
		passPanel.add(tb_wp);

		hp = BaseView.createHorizontalPanel();
		hp.add(passPanel);

		showPassBox = new CheckBox(Resources.MSG.customer_showPass());
		showPassBox.setStyleName("plainText");
		showPassBox.addClickHandler(this);
		hp.add(showPassBox);

		genPassButton = new Button(Resources.MSG.customer_genPass());
		genPassButton.setStyleName("navSmallButton");
		genPassButton.addClickHandler(this);
		hp.add(genPassButton);

		// row moves from 2 to 3 here; the following rows use 3, 4 and 5, the last without
		// incrementing.
		grid.setWidget(row++, 1, hp);

		DateTimeFormat dtf = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
		grid.setWidget(row, 0, createBoldLabel(Resources.MSG.service_started()));
		// Creation and modification times are passed to Date as millisecond timestamps and shown
		// as dd.MM.yyyy HH:mm.
		grid.setWidget(row++, 1, createLabel(dtf.format(new Date(obj_c
				.getWhen_created()))));

		grid.setWidget(row, 0, createBoldLabel(Resources.MSG
				.service_last_used()));
		grid.setWidget(row++, 1, createLabel(dtf.format(new Date(obj_c
				.getWhen_modified()))));

		grid.setWidget(row, 0, createBoldLabel(Resources.MSG
				.service_parameters()));
		// mod_key holds two values split on one space, e.g. "512 2048" gives "Upload_speed: 512
		// Kbits/s, Download_speed: 2048 Kbits/s."; any other number of parts leaves the cell
		// empty.
		String[] p = obj_c.getMod_key().split(" ");
		String s_params = "";
		if (p.length == 2)
			s_params = "Upload_speed: " + p[0] + " Kbits/s, Download_speed: "
					+ p[1] + " Kbits/s.";
		grid.setWidget(row, 1, createLabel(s_params));

		return grid;
	}

}
