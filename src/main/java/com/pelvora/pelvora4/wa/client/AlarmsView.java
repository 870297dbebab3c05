/*
 * Paged table of alarms with columns for time, key and message, filled from the records the base
 * view loads. updateTable writes the records into the rows under the header and empties the rest
 * of the page. showEditor opens one reused AlarmsEditor for a row index, and when that popup
 * closes after a successful clear, the current page is reloaded.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.PopupPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public class AlarmsView extends AbstractView {

	private Vector<obj4_unidata> elements;
	private AlarmsEditor editor;

	public AlarmsView(int kind, Webadmin webadmin) {
		super(kind);
		webadmin.mainHeader.setText(Resources.MSG.alarmManager_alarmsView());
	}

	protected Grid createGrid() {
		// One extra row for the header, so data rows run from 1 to getRowsInPage().
		Grid grid = new PelvoraGrid(getRowsInPage()+1, 3);
		grid.setWidget(0, 0, createBoldLabel(Resources.MSG.events_when()));
		grid.setWidget(0, 1, createBoldLabel(Resources.MSG.events_key()));
		grid.setWidget(0, 2, createBoldLabel(Resources.MSG.events_message()));
		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");
		grid.setWidth("100%");
		grid.setCellPadding(2);
		grid.setCellSpacing(0);
		grid.setBorderWidth(0);
		grid.addStyleName("plainText");
		return grid;
	}

	protected void updateTable(Vector<? extends obj4> elements) {
		// Unchecked cast: the loaded list must hold obj4_unidata. The list is kept so showEditor
		// can map a row index to its record.
		this.elements = (Vector<obj4_unidata>)elements;
		int i = 1;
		for(obj4_unidata u: this.elements) {
			grid.setWidget(i, 0,
				createHTML(SafeHtmlUtils.htmlEscape(u.getAttribute_name()))
				);
			grid.setWidget(i, 1,
				createHTML(SafeHtmlUtils.htmlEscape(u.getMod_key()))
				);
			grid.setWidget(i, 2,
				createHTML(SafeHtmlUtils.htmlEscape(truncate(u.getAttribute_value(), 80)))
				);
			i++;
		}
		// Empties the rows after the last record, e.g. with 20 rows per page and 7 records, rows 8
		// to 20 are cleared so an earlier page's data does not remain.
		for(;i<=getRowsInPage();i++) {
			for(int c=0;c<3;c++) grid.clearCell(i, c);
		}
	}

	protected void showEditor(int index) {
		obj4 u;
		// Does nothing for an index outside the loaded records or before any load.
		if (index < 0 || elements == null || index >= elements.size())
			return;
		
		u = elements.get(index);
		
		if (editor == null) {
			editor = new AlarmsEditor(Resources.MSG.alarmManager_alarmsView());
			// The close handler is added only once, because the editor itself is created only
			// once.
			editor.addCloseHandler(new CloseHandler<PopupPanel>() {
				public void onClose(CloseEvent<PopupPanel> event) {
					if (editor.isClear()) {
						// Start of the current page, 1-based: page 3 with 20 rows gives 41.
						loadRecords((page-1)*getRowsInPage()+1);
					}
				}
			});
		}
		editor.set(u);
	}
}
