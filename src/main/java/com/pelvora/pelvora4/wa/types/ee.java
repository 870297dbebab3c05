/*
 * Drives an element's edit form and its table row. run takes an element, clears the form, the
 * readers and the taken-name flags, shows the id and lets the subclass build rows with the add
 * helpers. apply refuses in demo mode or while a uniqueness check has flagged a text box;
 * otherwise it runs every registered reader in order to copy widget values into the element, then
 * asks check for a refusal message. setTableViewColumns and fillTableRow lay out the same columns
 * in a grid, shifted by a checkbox column outside lookup mode.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.IpAddressBox;
import com.pelvora.pelvora4.wa.client.UpdateHandler;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form and table columns of one element type; ElementEditor, ElementTable and LookupDialog wrap
 * it. A subclass builds its rows in build() with the helpers below and registers readers that copy
 * the widgets back into the element on apply(); the wrapping view sends the element.
 */
public abstract class ee<T extends obj4> {

	public enum ContractType {
		PERSONAL, CORPORATE;
		public String getName() { return name(); }
	}

	public enum StatusType {
		ACTIVE, INACTIVE;
		public String getName() { return name(); }
	}

	protected interface Check {
		void run(String value, AsyncCallback<Boolean> taken);
	}

	protected static final PelvoraMessages M = Resources.MSG;

	/**
	 * The widget the wrapping view shows; the constructor sets it to form.
	 */
	public Widget g;
	protected T u;
	protected FlexTable form = new FlexTable();
	private String title;
	private String[] heads;
	private List<Runnable> readers = new ArrayList<Runnable>();
	private Map<TextBox, String> taken = new HashMap<TextBox, String>();

	protected ee(String title, String... heads) {
		this.title = title;
		this.heads = heads;
		form.setCellPadding(3);
		g = form;
	}

	protected abstract T create();

	protected abstract void build();

	protected abstract String[] cells(T o);

	/** The message refusing the element as read back, or null when it may be sent. */
	protected String check() {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public String getMorePropertiesLabel() {
		return null;
	}

	public void spec_prop() {
	}

	@SuppressWarnings("unchecked")
	public void run(obj4 o) {
		u = (T) o;
		// Clearing before build keeps the readers and flags of a previous element from acting on
		// this one.
		form.removeAllRows();
		readers.clear();
		taken.clear();
		// A new element, id -1, shows an empty id.
		show("ID", u.getId() == -1 ? "" : "" + u.getId());
		build();
	}

	public boolean apply() {
		if (Webadmin.getInstance().isDemoVersion()) {
			Window.alert(M.changingNotSupported());
			return false;
		}
		// Any flagged box refuses apply; the message of the first one met is shown.
		for (String m : taken.values()) {
			Window.alert(m);
			return false;
		}
		// Readers run before check so that check sees the widget values already in the element.
		for (Runnable r : readers)
			r.run();
		String m = check();
		if (m != null)
			Window.alert(m);
		return m == null;
	}

	public obj4 getCurrentUnit() {
		return u;
	}

	public obj4 newUnit() {
		T o = create();
		// -1 marks the element as new, which run shows as an empty id and the update handler
		// replaces with the core's id.
		o.setId(-1);
		return o;
	}

	public void refresh() {
		run(u);
	}

	/** Keeps the id the core gave a new element, so a second apply changes it instead of adding another. */
	public UpdateHandler getUpdateHandler() {
		return new UpdateHandler() {
			public void onUpdate(Object o) {
				// A reply that is not an element, or still carries -1, leaves the element as new.
				if (o instanceof obj4 && ((obj4) o).getId() != -1) {
					u.setId(((obj4) o).getId());
					run(u);
				}
			}
		};
	}

	public int tableViewColumns() {
		return heads.length;
	}

	public void setTableViewColumns(Grid grid, boolean lookup) {
		for (int i = 0; i < heads.length; i++)
			grid.setWidget(0, i + (lookup ? 1 : 2), BaseView.createHLabel(heads[i]));
	}

	@SuppressWarnings("unchecked")
	public void fillTableRow(obj4 o, Grid grid, int i, boolean lookup) {
		int c = 0;
		if (!lookup)
			grid.setWidget(i + 1, c++, new CheckBox());
		// Row i+1, because row 0 holds the headings set by setTableViewColumns.
		grid.setWidget(i + 1, c++, BaseView.createLabel("" + o.getId()));
		for (String s : cells((T) o))
			grid.setWidget(i + 1, c++, BaseView.createLabel(s));
	}

	public void fillDummyTableRow(Grid grid, int i, boolean lookup) {
		// Fills every cell of the row with a non-breaking space so an empty row keeps its height;
		// the grid's own cell count is used, so lookup plays no part.
		for (int c = 0; c < grid.getCellCount(i + 1); c++)
			grid.setWidget(i + 1, c, new HTML("&nbsp;"));
	}

	// form helpers: each adds a labelled row and returns its widget

	protected <W extends Widget> W add(String label, W w) {
		// Each call appends a row with the label in column 0 and the widget in column 1, leaving
		// column 2 for the warning of unique.
		int r = form.getRowCount();
		form.setWidget(r, 0, BaseView.createBoldLabel(label));
		form.setWidget(r, 1, w);
		return w;
	}

	protected void show(String label, String value) {
		add(label, BaseView.createLabel(value));
	}

	protected TextBox text(String label, String value) {
		return add(label, BaseView.createTextBox(value));
	}

	protected TextBox pass(String label, String value) {
		return add(label, BaseView.createPassBox(value));
	}

	protected CheckBox check(String label, boolean value) {
		CheckBox c = new CheckBox();
		c.setValue(value);
		return add(label, c);
	}

	/** A list of values; texts, when given, are shown in their place. */
	protected ListBox list(String label, String value, String[] values, String... texts) {
		ListBox l = new ListBox();
		l.setStyleName("plainText");
		for (int i = 0; i < values.length; i++) {
			// Texts shorter than values fall back to the value: values A, B with texts x shows x
			// and B. A value matching none of values leaves the selection as the list box sets it.
			l.addItem(texts.length > i ? texts[i] : values[i], values[i]);
			if (values[i].equals(value))
				l.setSelectedIndex(i);
		}
		return add(label, l);
	}

	protected IpAddressBox ip(String label, long ip) {
		return add(label, new IpAddressBox(ip));
	}

	protected LookupPanel lookup(String label, String type, int id, String hr) {
		LookupPanel p = new LookupPanel(type);
		// Without a display text, id 0 shows empty and any other id passes null.
		p.setSelectedObject(id, hr == null ? (id == 0 ? "" : null) : hr);
		return add(label, p);
	}

	protected Button button(String label, String text, final Runnable r) {
		Button b = new Button(text);
		b.setStyleName("navSmallButton");
		b.addClickHandler(e -> r.run());
		return add(label, b);
	}

	protected void read(Runnable r) {
		readers.add(r);
	}

	/** Refuses apply with msg while the core says the text of tb is taken. */
	protected void unique(final TextBox tb, final String msg, final Check c) {
		final HTML warn = new HTML("<span style=\"color:red;\">" + msg + "</span>");
		warn.setVisible(false);
		// The warning goes next to the last added row, so unique must be called right after the
		// row holding tb.
		form.setWidget(form.getRowCount() - 1, 2, warn);
		final AsyncCallback<Boolean> cb = new AsyncCallback<Boolean>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(Boolean r) {
				// A true answer flags tb so apply refuses with msg; false clears the flag.
				warn.setVisible(r);
				if (r)
					taken.put(tb, msg);
				else
					taken.remove(tb);
			}
		};
		tb.addKeyUpHandler(e -> c.run(tb.getText().trim(), cb));
		tb.addChangeHandler(e -> c.run(tb.getText().trim(), cb));
	}

	protected static String[] names(Enum<?>[] v) {
		String[] s = new String[v.length];
		for (int i = 0; i < v.length; i++)
			s[i] = v[i].name();
		return s;
	}

	protected static String sel(ListBox l) {
		// Null when nothing is selected.
		return l.getSelectedIndex() < 0 ? null : l.getValue(l.getSelectedIndex());
	}

	protected static int num(TextBox t) {
		// Empty or unparsable text gives 0.
		return WAUtils.safeParseInt(t.getText().trim(), 0);
	}

	/** The id picked in p; 0 (nothing picked, or the lookup cancelled) keeps old. */
	protected static int id(LookupPanel p, int old) {
		return p.getSelectedObjectId() != 0 ? p.getSelectedObjectId() : old;
	}

	protected static String date(long t) {
		// 0 means unset and shows as empty text.
		return t == 0 ? "" : WAUtils.longDateToText(t);
	}

	protected static Webadmin wa() {
		return Webadmin.getInstance();
	}
}
