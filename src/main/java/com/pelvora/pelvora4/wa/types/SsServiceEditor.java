/*
 * Shows a read-only dialog with a service's included traffic still left. createGrid scans the
 * persistent entries for "p_vleft_in" and "p_vleft_out". When both are present, it fills the
 * period start, outgoing bytes left and incoming bytes left.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Grid;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Date;

public class SsServiceEditor extends AbstractSpecificEditor
{

private obj4_service service;
private Grid grid;

public SsServiceEditor(obj4_service service) {
	this.service = service;
	this.setText(Resources.MSG.serviceSpecific());
	init();
	// Apply is disabled after init, since this view only displays values.
	applyButton.setEnabled(false);
}

@Override
protected Grid createGrid() {
	
	// A header row plus three fixed rows. Rows 1 to 3 stay empty unless both entries are found.
	grid = new Grid(4, 2);
	
	grid.getRowFormatter().addStyleName(0, "elementTable_H");
	grid.addStyleName("elementTable_A");
	grid.setBorderWidth(1);
	grid.setCellPadding(3);
	grid.setCellSpacing(0);
	grid.setWidth("100%");
	
	grid.setWidget(0, 0, createBoldLabel(Resources.MSG.name()));
	grid.setWidget(0, 1, createBoldLabel(Resources.MSG.value()));

	obj4_unidata p_vleft_in = null;
	obj4_unidata p_vleft_out = null;
	
	if (service.persistent != null) 
	{
		// If a name occurs more than once, the last entry wins.
		for (obj4_unidata t : service.persistent) {
			if ("p_vleft_in".equals(t.getMod_name())) {
				p_vleft_in = t;
			}
			else if ("p_vleft_out".equals(t.getMod_name())) {
				p_vleft_out = t;
			}
		}
	}
	
	if ( (p_vleft_in != null) && (p_vleft_out != null) ) 
	{
		// mod_key is read as milliseconds for the Date, with 0 as the fallback if it does not
		// parse.
		long period_t = WAUtils.safeParseLong(p_vleft_in.getMod_key(), 0);
		
		// Formats the date in the browser's local time zone, for example "05.03.2021 14:30".
		DateTimeFormat dtf = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
		String period_s = dtf.format(new Date(period_t));
		String inc_in = WAUtils.bytesToString(WAUtils.safeParseLong(p_vleft_in.getAttribute_value(), 0));
		String inc_out = WAUtils.bytesToString(WAUtils.safeParseLong(p_vleft_out.getAttribute_value(), 0));
		
		grid.setWidget(1, 0, createLabel(Resources.MSG.tariff_period()));
		grid.setWidget(1, 1, createLabel(period_s));
		// Outgoing comes before incoming in the grid, though both are computed the same way.
		grid.setWidget(2, 0, createLabel(Resources.MSG.tariff_included_out_left()));
		grid.setWidget(2, 1, createLabel(inc_out));
		grid.setWidget(3, 0, createLabel(Resources.MSG.tariff_included_in_left()));
		grid.setWidget(3, 1, createLabel(inc_in));
		
	}
	return grid;
}

@Override
protected void refresh() {
	if (grid != null) {
		scroller.remove(grid);
	}
	scroller.add(createGrid());	
}

}
