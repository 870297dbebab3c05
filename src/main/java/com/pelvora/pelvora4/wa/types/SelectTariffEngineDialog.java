/*
 * Shows a dialog that fetches a list of tariff entries from the server and lets the user pick one
 * by radio button. The chosen entry's key is written into the lookup panel passed to the
 * constructor. The constructor builds the layout, shows the dialog, then sends the request. The
 * callback copies the result into te and calls refresh, which rebuilds the table. apply walks te
 * in the same order refresh used, so table row j shows element j-1. Cancel always closes the
 * dialog. Apply closes it only when a row was checked.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.ss_tariff;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class SelectTariffEngineDialog extends PelvoraDialog {

	/**
	 * Receives the selected tariff's key in slot 0 when apply finds a checked row.
	 */
	private LookupPanel to_update;
	public FlexTable table;
	Button applyButton;
	Button cancelButton;
	Webadmin wa = Webadmin.getInstance();
	private AsyncCallback<Vector<ss_tariff>> callback;
	/**
	 * Last server result. Row j of the table, counting from 1, shows element j-1, and apply
	 * depends on that order.
	 */
	Vector<ss_tariff> te;
	
	public SelectTariffEngineDialog(final LookupPanel lookupPanel) 
	{
		to_update = lookupPanel;
		this.setText(Resources.MSG.selectTariff_title());
		
		callback = new AsyncCallback<Vector<ss_tariff>>() {

			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Vector<ss_tariff> result) {
				// Copies the elements into a new Vector before rebuilding the table from it.
				te = new Vector<ss_tariff>(result);
				refresh();
			}
		};		

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);

		applyButton = createButton(Resources.MSG.apply());
		hPanel.add(applyButton);
		cancelButton = createButton(Resources.MSG.cancel());
		hPanel.add(cancelButton);

		main.add(hPanel, DockPanel.SOUTH);

		table = new FlexTable();
		table.setBorderWidth(1);
		table.setCellPadding(3);
		table.setCellSpacing(0);
		table.getRowFormatter().addStyleName(0, "elementTable_H");
		table.addStyleName("elementTable_A");
		table.setWidth("100%");

		ScrollPanel scroller = new ScrollPanel(table);
		scroller.setSize("500px", "300px");
		main.add(scroller, DockPanel.CENTER);
		add(main);
		// The dialog is centred and shown before the data arrives, so the table stays empty until
		// the callback runs refresh.
		this.center();
		show();
		
		wa.n4Svc.getTariffParams("",callback);
	}


	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		// Find out which key was pressed.
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
			hide();
		}
		// Escape hides the dialog, but the event is still passed on to the superclass afterwards.
		super.onPreviewNativeEvent(event);
	}
	
	private void refresh() 
	{
		// Rebuilds the table from scratch: header row 0 holds a blank cell, name and description,
		// and each tariff follows from row 1.
		table.removeAllRows();
		table.setWidget(0, 0, createHTML("&nbsp;"));
		table.getCellFormatter().setWidth(0, 1, "50px");
		table.setWidget(0, 1, createBoldLabel(Resources.MSG.name()));
		table.setWidget(0, 2, createBoldLabel(Resources.MSG.description()));
		
		int j=1;
		for (ss_tariff t : te) 
		{
			// Every radio button uses the group name "select", so the browser allows only one
			// checked at a time.
			final RadioButton r = new RadioButton("select");
			table.setWidget(j, 0, r);
			// One handler is shared by both labels, so clicking the name or the description checks
			// that row's radio button.
			ClickHandler ch = new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					r.setValue(true);
				}
			};
							
			Label ln = createLabel(t.getName());
			ln.addClickHandler(ch);
			table.setWidget(j, 1, ln);
			
			Label ld = createLabel(t.getDescription());
			ld.addClickHandler(ch);
			table.setWidget(j, 2, ld);
			j++;
		}
		
	}


	/**
	 * @return true if a tariff was selected and assigned, false otherwise
	 */
	private boolean apply() 
	{
		// Starts at 1 to skip the header row. The first checked row wins, and its tariff's key is
		// assigned to slot 0.
		int j=1;
		for (ss_tariff t : te) 
		{
			RadioButton rb = (RadioButton) table.getWidget(j, 0);
			if (rb.getValue()) {
				this.to_update.assignSelectedObject(0, t.getDbkey());
				return true;
			}
			j++;
		}
		return false;
	}

	@Override
	public void onClick(ClickEvent event) 
	{
		// Only the two dialog buttons are expected as event sources here.
		Button b = (Button) event.getSource();
		if (b == cancelButton) {
			hide();
		} 
		else if (b == applyButton) {
			// With no row checked, apply returns false and the dialog stays open.
			if (apply()) {
				hide();
			}
		}
	}
}
