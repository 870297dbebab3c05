/*
 * Dialog where the logged-in user views and edits their own sysuser record. The constructor builds
 * the form and calls refresh, which loads the record asynchronously by login; update_fields then
 * copies it into the widgets. Apply runs submit, which validates the password fields. To check the
 * old password, submit first detours through get_pwd_hash, whose callback re-enters submit once
 * old_password_hash is set. Finally update_current_user copies the form back into current_user and
 * the record is sent with updateElement.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.wa.types.dataset;
import com.pelvora.pelvora4.wa.types.ee_sysuser;

import java.util.Date;

public class UserSettingsDialog extends PelvoraDialog {
	private Button cancelButton;
	private Button refreshButton;
	private Button applyButton;
	private obj4_sysuser current_user;
	private String name;
	/**
	 * An empty string means no hash has been fetched yet. submit uses this as its signal to ask
	 * the server for one before comparing.
	 */
	private String old_password_hash = "";
	private TextBox tb_real_name;
	private TextBox tb_email;
	private Label lb_lastlogged_at;
	private Label lb_lastlogged_from;
	private TextBox pb_old;
	private TextBox pb_new1;
	private TextBox pb_new2;
	private CheckBox cb_active;
	private ListBox lb_language;

	public UserSettingsDialog() {
		setText(Resources.MSG.userSettings_title());

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		// The login name is used both for display and as the filter for refresh.
		name = Webadmin.getInstance().user.getName();

		HorizontalPanel hp = new HorizontalPanel();
		hp.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		hp.setSpacing(5);
		applyButton = createButton(Resources.MSG.apply());
		hp.add(applyButton);

		refreshButton = createButton(Resources.MSG.refresh());
		hp.add(refreshButton);

		cancelButton = createButton(Resources.MSG.cancel());
		hp.add(cancelButton);
		main.add(hp, DockPanel.SOUTH);

		FlexTable grid = new FlexTable();
		grid.setBorderWidth(1);
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		grid.getColumnFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");

		grid.setWidget(0, 0, createLabel(Resources.MSG.username()));
		grid.setWidget(0, 1, createLabel(name));

		grid.setWidget(1, 0, createLabel(Resources.MSG.active()));
		cb_active = new CheckBox();
		cb_active.setStyleName("plainText");
		grid.setWidget(1, 1, cb_active);

		grid.setWidget(2, 0, createLabel(Resources.MSG.realName()));
		tb_real_name = createTextBox();
		grid.setWidget(2, 1, tb_real_name);

		grid.setWidget(3, 0, createLabel(Resources.MSG.assignedRoles()));
		grid.setWidget(3, 1, createLabel(Webadmin.getInstance().user.getRoles()));

		grid.setWidget(4, 0, createLabel(Resources.MSG.emailAddress()));
		tb_email = createTextBox();
		grid.setWidget(4, 1, tb_email);

		grid.setWidget(5, 0, createLabel(Resources.MSG.lastLogged()));
		lb_lastlogged_at = createLabel(" ");
		grid.setWidget(5, 1, lb_lastlogged_at);
		
		grid.setWidget(6, 0, createLabel(Resources.MSG.lastLoggedFrom()));
		lb_lastlogged_from = createLabel("");
		grid.setWidget(6, 1, lb_lastlogged_from);
		
		grid.setWidget(7, 0, createLabel(Resources.MSG.language()));
		lb_language = new ListBox(false);
		lb_language.setStyleName("plainText");
		for (ee_sysuser.Languages l : ee_sysuser.Languages.values()) {
			lb_language.addItem(l.getName());
		}
		grid.setWidget(7, 1, lb_language);

		grid.setWidget(8, 0, createLabel(" "));
		grid.getFlexCellFormatter().setColSpan(8, 0, 2);
		
		grid.setWidget(9, 0, createLabel(Resources.MSG.changePassword()));
		grid.getFlexCellFormatter().setColSpan(9, 0, 2);
		grid.getFlexCellFormatter().setHorizontalAlignment(9, 0, HasHorizontalAlignment.ALIGN_CENTER);

		grid.setWidget(10, 0, createLabel(Resources.MSG.old()));
		grid.getFlexCellFormatter().setHorizontalAlignment(10, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		pb_old = createPassBox("");	
		grid.setWidget(10, 1, pb_old);

		grid.setWidget(11, 0, createLabel(Resources.MSG.newer()));
		grid.getFlexCellFormatter().setHorizontalAlignment(11, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		pb_new1 = createPassBox("");	
		grid.setWidget(11, 1, pb_new1);

		grid.setWidget(12, 0, createLabel(Resources.MSG.retypeNew()));
		grid.getFlexCellFormatter().setHorizontalAlignment(12, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		pb_new2 = createPassBox("");	
		grid.setWidget(12, 1, pb_new2);
		main.add(grid, DockPanel.CENTER);

		add(main);
		// The load is asynchronous, so the fields stay blank and current_user stays null until the
		// callback arrives. Until then, submit returns without doing anything.
		refresh();
		center();
		show();
	}

	@Override
	public void onClick(ClickEvent event) {
		// Dispatch is by the identity of the three buttons; a click from any other button does
		// nothing.
		Button b = (Button) event.getSource();
		if (b == cancelButton) {
			hide();
		} else if (b == applyButton) {
			submit();
		} else if (b == refreshButton) {
			refresh();
		}
	}

	private void refresh() {
		AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(dataset result) {
				// An empty result leaves current_user and the fields unchanged.
				if (result.elements.size() > 0){
					current_user = (obj4_sysuser) result.elements.firstElement();
					update_fields();
				}
			}
		};
		Webadmin.getInstance().n4Svc.getElementCollection("login=" + name, 1, 1, "sysuser", callback);
	}

	protected void update_fields() {
		tb_real_name.setText(current_user.getReal_name());
		tb_email.setText(current_user.getEmail());
		// getLast_login_time is passed to the Date constructor, which reads it as milliseconds
		// since the epoch.
		lb_lastlogged_at.setText(new Date(current_user.getLast_login_time()).toString());
		lb_lastlogged_from.setText(current_user.getLast_login_from());
		cb_active.setValue(current_user.getActive());
		// All three password boxes are cleared on every reload.
		pb_old.setText("");
		pb_new1.setText("");
		pb_new2.setText("");
		// The language is stored as an enum constant name. The list index matches ordinal()
		// because the constructor added items in values() order. An unknown name makes valueOf
		// throw, and the swallowed exception leaves the previous selection.
		try {
			if (current_user.getLanguage() != null) 
				lb_language.setSelectedIndex(ee_sysuser.Languages.valueOf(current_user.getLanguage()).ordinal());
			else lb_language.setSelectedIndex(-1);
		} catch (Exception e) {
		
		}
	}

	private void update_current_user() {
		current_user.setReal_name(tb_real_name.getText());
		current_user.setEmail(tb_email.getText());
		// The password is replaced only when both the old and new boxes are filled. A new password
		// without the old one leaves it unchanged.
		if (pb_old.getText().length() > 0 && pb_new1.getText().length() > 0) 
			current_user.setPassword(pb_new1.getText());
		current_user.setActive(cb_active.getValue());
		// Index -1, meaning no selection, leaves the stored language untouched. Any other index
		// maps back through values() in the same order the items were added.
		int i = lb_language.getSelectedIndex();
		if (i >= 0) {
			String l = ee_sysuser.Languages.values()[i].toString();
			current_user.setLanguage(l);
		}
	}

	private void submit() {
		if (current_user == null)
			return;
		if (Webadmin.getInstance().isDemoVersion()) {
			Window.alert(Resources.MSG.changingNotSupported());
			return;
		}
		// The mismatch check runs only when the first new box is non-empty, so text in the retype
		// box alone is ignored.
		if (pb_new1.getText().length() > 0 && !pb_new1.getText().equals(pb_new2.getText())) {
			pb_new1.setText("");
			pb_new2.setText("");
			Window.alert(Resources.MSG.passwordsNotIdentical());
			return;
		}
		// First pass: the hash is fetched and submit returns. For example, if the user types an
		// old password, getHash runs, its callback stores the hash and calls submit again, and
		// this time the check below compares it with current_user.getPassword().
		if (pb_old.getText().length() > 0 && old_password_hash.equals("")) {
			get_pwd_hash(pb_old.getText());
			return;
		}
		if (pb_old.getText().length() > 0 && !old_password_hash.equals(current_user.getPassword())) {
			pb_old.setText("");
			// Resetting the cached hash makes the next attempt fetch a fresh one instead of
			// reusing the wrong one.
			old_password_hash = "";
			Window.alert(Resources.MSG.passwordIncorrect());
			return;
		}
		update_current_user();
		AsyncCallback<obj4> callback = new AsyncCallback<obj4>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(obj4 result) {
				// A null result counts as failure, and the dialog stays open so the user can
				// retry.
				if (result == null) {
					Window.alert(Resources.MSG.updateFailed());
				} else {
					hide();
				}
			}
		};
		Webadmin.getInstance().n4Svc.updateElement(current_user, callback);
	}

	private void get_pwd_hash(String plain_pwd) {
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(String result) {
				if (result == null) {
					Window.alert(Resources.MSG.updateFailed());
				} else {
					old_password_hash = result;
					submit();
				}
			}
		};
		Webadmin.getInstance().n4Svc.getHash(plain_pwd, callback);
	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		// Escape closes the dialog, and the event is still passed on to the superclass.
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
			hide();
		super.onPreviewNativeEvent(event);
	}
}
