/*
 * Shows one datasource's configuration as an editable key/name/value table and sends edited values
 * back. The constructor lays out the dialog and calls refresh, which shows a loading image and
 * requests "get_cfg". apply sends "set_cfg" with the edited rows. Both requests share one
 * callback, so every reply is redrawn by fillWithData, including the reply to apply. fillWithData
 * and apply share current_config and input_fields: the rows last drawn, and the widget holding
 * each row's value.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.StyleConst;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.HashMap;
import java.util.Vector;

public class DS_Configuration extends DialogBox implements ClickHandler, StyleConst {
	private FlexTable grid;
	private Button refreshButton, applyButton, cancelButton;
	/**
	 * Shared by the "get_cfg" and "set_cfg" requests. A successful reply to either redraws the
	 * table, and a failure goes to WebadminExceptionHandler.
	 */
	private AsyncCallback<Vector<obj4_unidata>> callback;
	private int id;
	private Webadmin wa;
	private Image loadingImage;
	/**
	 * Rows drawn by the last fillWithData, without the "_reload_", "opstatus" and "_options_"
	 * rows. It is null until the first reply arrives.
	 */
	private Vector<obj4_unidata> current_config;
	/**
	 * Holds the value widget of each drawn row, keyed by attribute name, so rows sharing an
	 * attribute name share one entry.
	 */
	private HashMap<String, DSWindowWidget> input_fields;

	public DS_Configuration(Webadmin my_wa, int my_id) {
		id = my_id;
		wa = my_wa;
		setText(Resources.MSG.datasource() + id);

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);

		applyButton = new Button(Resources.MSG.apply());
		applyButton.addClickHandler(this);
		applyButton.setStyleName("plainText");
		hPanel.add(applyButton);

		refreshButton = new Button(Resources.MSG.refresh());
		refreshButton.addClickHandler(this);
		refreshButton.setStyleName("plainText");
		hPanel.add(refreshButton);

		cancelButton = new Button(Resources.MSG.close());
		cancelButton.addClickHandler(this);
		cancelButton.setStyleName("plainText");
		hPanel.add(cancelButton);

		main.add(hPanel, DockPanel.SOUTH);

		grid = new FlexTable();
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		ScrollPanel scroller = new ScrollPanel(grid);
		scroller.setSize("600px", "400px");
		loadingImage = new Image("/images/loading.gif");

		main.add(scroller, DockPanel.CENTER);

		add(main);

		callback = new AsyncCallback<Vector<obj4_unidata>>() {

			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Vector<obj4_unidata> result) {
				fillWithData(result);
			}
		};

		input_fields = new HashMap<String, DSWindowWidget>();

		refresh();

		center();
	}

	public void onClick(ClickEvent event) {
		Button b = (Button) event.getSource();
		if (b == cancelButton) {
			hide();
		} else if (b == refreshButton) {
			refresh();
		} else if (b == applyButton) {
			apply();
		}

	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
			hide();
		super.onPreviewNativeEvent(event);
	}

	private void refresh() {
		// The old widgets leave the table here but stay in input_fields, so the next fillWithData
		// can still read what the user had typed.
		grid.removeAllRows();
		grid.setWidget(0, 0, loadingImage);
		grid.setBorderWidth(0);
		grid.getFlexCellFormatter().setHorizontalAlignment(0, 0,
				HasHorizontalAlignment.ALIGN_CENTER);
		grid.getFlexCellFormatter().setVerticalAlignment(0, 0,
				HasVerticalAlignment.ALIGN_MIDDLE);

		wa.n4Svc.dsCommand("get_cfg", id, null, callback);
	}

	private void fillWithData(Vector<obj4_unidata> data) {
		// Find _reload_
		obj4_unidata ot = null;
		// The last row named "_reload_" is found and removed so it gets no form row; "opstatus" is
		// handled the same way below.
		for (obj4_unidata x : data)
			if (x.getAttribute_name().equals("_reload_"))
				ot = x;
		String reload_status = "";
		if (ot != null) {
			reload_status = ot.getAttribute_value();
			data.remove(ot);
		}
		obj4_unidata os = null;
		for (obj4_unidata x : data)
			if (x.getAttribute_name().equals("opstatus"))
				os = x;

		if (os != null)
			data.remove(os);

		// Find _options_ and delete them from data
		Vector<obj4_unidata> to_remove = new Vector<obj4_unidata>();
		HashMap<String, Vector<String>> options_v = new HashMap<String, Vector<String>>();

		// Rows whose module name is "_options_" are not settings. Each holds one allowed value for
		// the attribute it names. The values are collected in arrival order, so that attribute is
		// drawn as a list instead of a text box.
		for (obj4_unidata x : data) {
			if (x.getMod_name().equals("_options_")) {
				to_remove.add(x);
				Vector<String> this_option = options_v.get(x
						.getAttribute_name());
				if (this_option == null) {
					this_option = new Vector<String>();
					options_v.put(x.getAttribute_name(), this_option);
				}
				this_option.add(x.getAttribute_value());
			}
		}
		data.removeAll(to_remove);

		// Remember old values
		HashMap<String, DSWindowWidget> old_input_fields = new HashMap<String, DSWindowWidget>();
		// The previous widgets are set aside so their texts can be compared with the new reply
		// below.
		old_input_fields.putAll(input_fields);
		input_fields.clear();

		// Now must create new form
		grid.remove(loadingImage);
		grid.setBorderWidth(1);

		grid.getColumnFormatter().setWidth(0, "50px");
		grid.setWidget(0, 0, BaseView.createBoldLabel(Resources.MSG.key()));
		grid.getColumnFormatter().setWidth(1, "250px");
		grid.setWidget(0, 1, BaseView.createBoldLabel(Resources.MSG.name()));
		grid.getColumnFormatter().setWidth(2, "300px");
		grid.setWidget(0, 2, BaseView.createBoldLabel(Resources.MSG.value()));

		int j = 1;
		String val;
		for (obj4_unidata u : data) {
			grid.setWidget(j, 0, BaseView.createLabel(u.getAttribute_name()));
			grid.setWidget(j, 1, BaseView.createLabel(u.getMod_name()));
			val = u.getAttribute_value();
			FocusWidget t = null;
			if (options_v.containsKey(u.getAttribute_name())) {
				// Use List widget
				ListBox lb = new ListBox();
				lb.setStyleName("plainText");

				Vector<String> m = options_v.get(u.getAttribute_name());
				// The first option only picks the width: "true", "permit" or "disabled" gets a
				// narrow 100px box, and anything else gets 400px.
				if (m.firstElement().equals("true")
						|| m.firstElement().equals("permit")
						|| m.firstElement().equals("disabled")) {
					lb.setWidth("100px");
				} else {
					lb.setWidth("400px");
				}

				int sel_id = 0;
				int jj = 0;
				// Index 0 is the default. Otherwise the last item whose text starts with the
				// current value is selected, since items may carry text after the value. For
				// example, with value "2" and items "1 off" and "2 on", index 1 is selected.
				for (String x : m) {
					lb.addItem(x);
					if (x.startsWith(val))
						sel_id = jj;
					jj++;
				}
				grid.setWidget(j, 2, lb);
				t = lb;
				lb.setSelectedIndex(sel_id);
			} else {
				// Use TextBox
				TextBox tt = BaseView.createTextBox();
				tt.setWidth("300px");
				tt.setText(val);
				grid.setWidget(j, 2, tt);
				t = tt;
			}

			// After the first reply, if input_fields held one widget per row of current_config,
			// each value is checked against two others. c is what the server sent last time, and d
			// is what the user had in the old widget. A value still equal to c but not to d is
			// marked dsHealthFAIL; one equal to d but not to c is marked dsHealthOK. Example: old
			// value "5" and user typed "7": a reply of "7" gives OK, and a reply of "5" gives
			// FAIL.
			if (current_config != null
					&& old_input_fields.size() == current_config.size()) {
				// Not the first pass
				String c = null;
				for (obj4_unidata x : current_config)
					if (x.getAttribute_name().equals(u.getAttribute_name())) {
						c = x.getAttribute_value();
					}
				DSWindowWidget old_w = old_input_fields.get(u.getAttribute_name());
				String d = old_w == null ? null : old_w.getText();
				if (val.equals(c) && (!val.equals(d))) {
					t.setStyleName("plainText dsHealthFAIL");
				} else if (val.equals(d) && (!val.equals(c))) {
					t.setStyleName("plainText dsHealthOK");
				}
			}
			input_fields.put(u.getAttribute_name(), new DSWindowWidget(t));
			j++;
		}
		// This becomes the baseline for the next comparison and the row list that apply submits.
		current_config = data;
	}

	private void apply() {
		// In the demo version the user only gets an alert and nothing is sent.
		if (Webadmin.getInstance().isDemoVersion()) {
			Window.alert(Resources.MSG.changingNotSupported());
			return;
		}
		Vector<obj4_unidata> to_submit = new Vector<obj4_unidata>(
				current_config.size());
		// Each submitted row copies key, module name and attribute name from the last drawn row
		// and takes its value from that row's widget. The reply then redraws the form, marking
		// which edits took effect.
		for (obj4_unidata u : current_config) {
			obj4_unidata x = new obj4_unidata();
			x.setMod_key(u.getMod_key());
			x.setMod_name(u.getMod_name());
			x.setAttribute_name(u.getAttribute_name());
			DSWindowWidget t = input_fields.get(u.getAttribute_name());
			x.setAttribute_value(t.getText());
			to_submit.add(x);
		}

		wa.n4Svc.dsCommand("set_cfg", id, to_submit, callback);
	}

	/**
	 * Wraps either a TextBox or a ListBox so that apply and the comparison in fillWithData can
	 * read a row's value the same way.
	 */
	class DSWindowWidget {
		private FocusWidget fw;

		public DSWindowWidget(FocusWidget fwx) {
			fw = fwx;
		}

		public String getText() {
			if (fw instanceof TextBox) {
				return ((TextBox) fw).getText();
			} else if (fw instanceof ListBox) {
				String s = ((ListBox) fw).getItemText(((ListBox) fw)
						.getSelectedIndex());
				// A list item is returned only up to its first space, so an item "1 Enabled"
				// submits "1"; an item without a space is returned whole.
				int j = s.indexOf(' ');
				if (j == -1)
					return s;
				return s.substring(0, j);
			}
			// Any other widget type reads as an empty string.
			return "";
		}
	}

}
