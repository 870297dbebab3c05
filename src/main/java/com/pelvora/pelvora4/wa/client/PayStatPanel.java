/*
 * Shows statistics for one payment type. A two-column FlexTable at the top starts with the type
 * name, and setData can add the system's id and on/off status below it. Under that is a 5 by 3
 * grid with a header row and one row each for the hour, day, week and month periods. The
 * constructor fills the count and amount cells with blank labels so the grid has its full layout
 * before any data arrives. setValues later replaces those labels with right-aligned numbers.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.PaySystem;

public class PayStatPanel extends VerticalPanel implements StyleConst {
	private Grid grid;
	private FlexTable table;

	public PayStatPanel(String type) {
		super();
		setWidth("600px");
		table = new FlexTable();
		table.setWidth("100%");
		table.getColumnFormatter().setWidth(0, "200px");
		table.setWidget(0, 0, BaseView.createBoldLabel(Resources.MSG.payment_type()));
		table.setWidget(0, 1, BaseView.createLabel(type));
		add(table);


		// grid
		grid = new PelvoraGrid(5, 3);
		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");
		grid.setWidth("100%");
		grid.setCellPadding(2);
		grid.setCellSpacing(0);
		grid.setBorderWidth(1);

		grid.setWidget(0, 0, BaseView.createHLabel(Resources.MSG.payment_period()));
		grid.setWidget(0, 1, BaseView.createHLabel(Resources.MSG.payment_transactions()));
		grid.setWidget(0, 2, BaseView.createHLabel(Resources.MSG.payment_amount()));
		
		grid.setWidget(1, 0, BaseView.createLabel(Resources.MSG.payment_period_hour()));
		grid.setWidget(2, 0, BaseView.createLabel(Resources.MSG.payment_period_day()));
		grid.setWidget(3, 0, BaseView.createLabel(Resources.MSG.payment_period_week()));
		grid.setWidget(4, 0, BaseView.createLabel(Resources.MSG.payment_period_month()));
		
		// Rows 1 to 4 each get a single-space placeholder in both value columns, so no cell stays
		// empty until setValues runs.
		for (int i = 0; i < 4; ++i) {
			grid.setWidget(i + 1, 1, BaseView.createLabel(" "));
			grid.setWidget(i + 1, 2, BaseView.createLabel(" "));
		}
		add(grid);

	}

	public void setData(PaySystem paySystem) {
		// Table rows 1 and 2 are written only when the id is non-null, so a null id leaves rows
		// from an earlier call on screen unchanged.
		if (paySystem.getId() != null) {
			table.setWidget(1, 0, BaseView.createBoldLabel(Resources.MSG.payment_id()));
			table.setWidget(1, 1, BaseView.createLabel(paySystem.getId()));
			table.setWidget(2, 0, BaseView.createBoldLabel(Resources.MSG.payment_status()));
			table.setWidget(2, 1, BaseView.createLabel(paySystem.isEnabled()
					? Resources.MSG.payment_on()
					: Resources.MSG.payment_off()));
		}
	}
	
	public void setValues(double[][] values) {
		for (int i = 0; i < 4; ++i) {
			// Row i of values fills grid row i+1, in hour, day, week, month order, so values needs
			// at least four rows of at least two entries. Column 0 is cast to int for the
			// transaction count, so 12.9 is shown as 12. Column 1 is appended to a string
			// unformatted.
			Label label = BaseView.createLabel("" + (int)values[i][0]);
			label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
			grid.setWidget(i + 1, 1, label);
			label = BaseView.createLabel(values[i][1] + "");
			label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
			grid.setWidget(i + 1, 2, label);
		}
	}
}
