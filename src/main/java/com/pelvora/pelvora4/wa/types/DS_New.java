/*
 * Shows a dialog listing the datasource types passed in, one radio button per row, all in one
 * group so at most one is chosen, with the first preselected. On OK the chosen type's row is sent
 * to the core as the parameter of a new-datasource command, and on success the datasources page is
 * reopened. Cancel, or no choice, only closes the dialog.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

/**
 * Lets the user pick a datasource type (rows with mod_key -1 from "info": class name, friendly
 * name, version) and creates a datasource of it with dsCommand("new").
 */
public class DS_New extends PelvoraDialog {
	private Vector<obj4_unidata> types;
	/**
	 * Kept in the same order as types, so button i picks types.get(i) in onClick.
	 */
	private Vector<RadioButton> choice = new Vector<RadioButton>();
	private Button okButton;

	public DS_New(Vector<obj4_unidata> types) {
		this.types = types;
		setText(Resources.MSG.dsnew_title());
		FlexTable t = new FlexTable();
		t.setCellPadding(3);
		t.addStyleName("elementTable_A");
		t.getRowFormatter().addStyleName(0, "elementTable_H");
		t.setWidget(0, 1, createBoldLabel(Resources.MSG.name()));
		t.setWidget(0, 2, createBoldLabel(Resources.MSG.javaEngine()));
		t.setWidget(0, 3, createBoldLabel(Resources.MSG.version()));
		for (obj4_unidata u : types) {
			// Row 0 holds the headings, so the first type lands on row 1 and is the one
			// preselected.
			int r = t.getRowCount();
			// All buttons share one group name, so selecting one clears the others.
			RadioButton rb = new RadioButton("dstype");
			rb.setValue(r == 1);
			choice.add(rb);
			t.setWidget(r, 0, rb);
			t.setWidget(r, 1, createLabel(u.getAttribute_name()));
			t.setWidget(r, 2, createLabel(u.getMod_name()));
			t.setWidget(r, 3, createLabel(u.getAttribute_value()));
		}
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(5);
		vp.add(t);
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(5);
		hp.add(okButton = createButton(Resources.MSG.ok()));
		hp.add(createButton(Resources.MSG.cancel()));
		vp.add(hp);
		add(vp);
		center();
	}

	public void onClick(ClickEvent event) {
		// The dialog closes on either button before anything is sent; OK is told apart by
		// comparing the event source with okButton.
		hide();
		if (event.getSource() != okButton) return;
		Vector<obj4_unidata> params = new Vector<obj4_unidata>();
		for (int i = 0; i < choice.size(); i++)
			if (choice.get(i).getValue()) params.add(types.get(i));
		if (params.isEmpty()) return;
		// The result is not read; only success matters, and it reloads the datasources page.
		Webadmin.getInstance().n4Svc.dsCommand("new", -1, params, new AsyncCallback<Vector<obj4_unidata>>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(Vector<obj4_unidata> result) {
				Webadmin.getInstance().N4HyperlinkClicked("system", "datasources");
			}
		});
	}
}
