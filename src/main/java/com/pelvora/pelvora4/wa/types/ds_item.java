/*
 * Builds the panel for one datasource from its set of name/value rows: the name goes in the
 * caption, type and version in the table, and opstatus decides the state text and which of start
 * and stop is enabled. Every button calls the same onClick, which maps the pressed button to an
 * action name and hands it with the datasource id to the view. After setOpStatus, adjust_buttons
 * must be called for the panel to show the change.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.DatasourcesView;

import java.util.Set;

/**
 * One datasource of the datasources view: its type, version and state, and buttons that pass
 * ds_status, ds_config, ds_start, ds_stop or ds_delete to DatasourcesView.itemAction.
 */
public class ds_item implements ClickHandler {
	public CaptionPanel dp;
	private DatasourcesView view;
	private int id;
	/**
	 * Starts empty, which adjust_buttons shows as stopped until a row or setOpStatus gives
	 * RUNNING.
	 */
	private String opstatus = "";
	private Label state;
	private Button status, config, start, stop, delete;

	public ds_item(DatasourcesView view, Set<obj4_unidata> rows, int id) {
		this.view = view;
		this.id = id;
		String name = "";
		FlexTable t = new FlexTable();
		t.setCellPadding(3);
		t.setWidget(0, 0, label(Resources.MSG.type()));
		t.setWidget(1, 0, label(Resources.MSG.ds_version()));
		t.setWidget(2, 0, label(Resources.MSG.status()));
		state = new Label();
		state.setStyleName("plainText");
		t.setWidget(2, 1, state);
		// Rows with other names are ignored; a missing type or version leaves its cell empty, a
		// missing name leaves only the id in the caption.
		for (obj4_unidata u : rows) {
			String n = u.getAttribute_name();
			if (n.equals("ds_name")) name = u.getAttribute_value();
			else if (n.equals("opstatus")) opstatus = u.getAttribute_value();
			else if (n.equals("ds_type")) t.setWidget(0, 1, new Label(u.getAttribute_value()));
			else if (n.equals("ds_version")) t.setWidget(1, 1, new Label(u.getAttribute_value()));
		}
		HorizontalPanel buttons = new HorizontalPanel();
		buttons.setSpacing(3);
		buttons.add(status = button(Resources.MSG.status()));
		buttons.add(config = button(Resources.MSG.ds_configuration()));
		buttons.add(start = button(Resources.MSG.ds_start()));
		buttons.add(stop = button(Resources.MSG.ds_stop()));
		buttons.add(delete = button(Resources.MSG.ds_delete()));
		VerticalPanel vp = new VerticalPanel();
		vp.add(t);
		vp.add(buttons);
		dp = new CaptionPanel(Resources.MSG.datasource() + id + ": " + name);
		dp.setContentWidget(vp);
		adjust_buttons();
	}

	private Label label(String text) {
		Label l = new Label(text);
		l.setStyleName("boldText");
		return l;
	}

	private Button button(String text) {
		// Each button takes this object as its click handler, so onClick receives all five.
		Button b = new Button(text, this);
		b.setStyleName("navSmallButton");
		return b;
	}

	public int getId() {
		return id;
	}

	public void setOpStatus(String opstatus) {
		this.opstatus = opstatus;
	}

	public void adjust_buttons() {
		// Only the exact text RUNNING counts as running; any other value, null included, shows
		// stopped with start enabled and stop disabled.
		boolean running = "RUNNING".equals(opstatus);
		state.setText(running ? Resources.MSG.ds_running() : Resources.MSG.ds_stopped());
		start.setEnabled(!running);
		stop.setEnabled(running);
	}

	public void onClick(ClickEvent event) {
		// A source that is none of the first four buttons maps to ds_delete.
		Object b = event.getSource();
		view.itemAction(b == status ? "ds_status" : b == config ? "ds_config" : b == start ? "ds_start"
				: b == stop ? "ds_stop" : "ds_delete", id);
	}
}
