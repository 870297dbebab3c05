/*
 * Shows a utilization report for one service and parameter over a date range. The constructor
 * builds a header form and sends qrepCommand(-1, -1, null, null) through the single shared
 * RVCallback. That callback treats any response arriving while the service list is empty as the
 * catalogue that fills the list and the params map. Every later response is rendered by
 * createRepTable. The run button sends the selected service id, parameter index and dates through
 * the same callback, and changing either list swaps a shown table back to the spacer.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class QuickReportingView extends BaseView implements ClickHandler, ChangeHandler  {

	private Webadmin				wa				= null;

	private VerticalPanel			vp				= null;

	private Button					top_show		= null;
	private HTML					spacer			= null;

	DateBox							d_from			= null;
	DateBox							d_to			= null;

	private RVCallback				callback		= null;
	private ListBox					service_sel		= null;
	private ListBox					service_param_sel = null;
	
	/**
	 * Maps a service id to its parameter names in arrival order; a name's position in this list is
	 * the parameter index later sent to qrepCommand.
	 */
	private HashMap<Integer, Vector<String>>  params = null;
	
	private FlexTable grid = null;
	/**
	 * Set from the selected parameter when the report is run and read when the response is
	 * rendered, so list changes made after clicking do not alter the headings.
	 */
	String rep_table_header = null;

	/**
	 * Which branch runs depends only on whether service_sel is still empty, not on which request
	 * produced the response.
	 */
	class RVCallback implements AsyncCallback<Vector<obj4_utilization>> {

		public void onFailure(Throwable caught) {
			hideWait();
			new WebadminExceptionHandler(caught);
		}

		public void onSuccess(Vector<obj4_utilization> result) {
			if (service_sel.getItemCount() == 0) {
				for (obj4_utilization entry : result) {
					int serviceId = entry.getService_id();
					Vector<String> ss = params.get(serviceId);
					
					if (ss == null) {
						ss = new Vector<String>();
						params.put(serviceId, ss);
					}
					
					// An id of -1 marks the service entry itself, listed as "id: key" so the id
					// can be parsed back from the text before the first colon, for example "7:
					// inet" yields 7; other entries are parameter names for that service.
					if (entry.getId() == -1) {
						 service_sel.addItem(serviceId + ": " + entry.getService_key());
					} else {
						ss.add(entry.getService_key());
					}
				}
				//Здесь нужно при загрузке списка показывать данные для самой верхней услуги в списке
				service_sel.setSelectedIndex(0);
				// Shows the parameter list for the first service straight after loading, without
				// waiting for a change event.
				String s = service_sel.getItemText(0);
				int serviceId = Integer.parseInt(s.substring(0, s.indexOf(':')));
				
				updateParamList(serviceId);

				// The spacer stands below the header until a report table replaces it.
				vp.add(spacer);
			} else {
				// Replaces the previous report table rather than stacking a new one below it.
				if (grid != null)
					vp.remove(grid);
				grid = createRepTable(result);
				vp.add(grid);
			}

			hideWait();
		}
	}

	public QuickReportingView(Webadmin webAdmin) {
		wa = webAdmin;
		params = new HashMap<Integer, Vector<String>>();

		vp = new VerticalPanel();
		vp.setSpacing(5);

//		Create a table to layout the form options
		FlexTable header = new FlexTable();
		header.setBorderWidth(1);
		header.setWidth("100%");
		header.setCellPadding(3);
		header.setCellSpacing(0);
		header.getRowFormatter().addStyleName(0, "elementTable_H");
		header.addStyleName("elementTable_A");

		header.setWidget(0, 0, createBoldLabel(Resources.MSG.qr_services()));
		service_sel = new ListBox(false);
		service_sel.setStyleName("plainText");
		service_sel.setVisibleItemCount(1);
		service_sel.addChangeHandler(this);
		header.setWidget(1, 0,service_sel);
		header.setWidget(0, 1, createBoldLabel(Resources.MSG.qr_params()));
		
		service_param_sel = new ListBox(false);
		service_param_sel.setStyleName("plainText");
		service_param_sel.setVisibleItemCount(1);
		service_param_sel.addChangeHandler(this);
		header.setWidget(1, 1, service_param_sel);

		DateBox.Format format = new DateBox.DefaultFormat(DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm"));

		// period FROM
		Date d_now = new Date();
		// The default range runs from midnight today to the end of the current hour, so at 14:20
		// it is 00:00:00 to 14:59:59; milliseconds are not reset.
		d_now.setMinutes(59);
		d_now.setSeconds(59);
		Date d_back = new Date(d_now.getTime());
		d_back.setHours(0);
		d_back.setMinutes(0);
		d_back.setSeconds(0);

		header.setWidget(0, 2, createBoldLabel(Resources.MSG.qr_from()));
		d_from = new DateBox();
		d_from.setFormat(format);
		d_from.setValue(d_back);
		d_from.setStyleName("plainText");
		d_from.addValueChangeHandler(new ValueChangeHandler<Date>() {
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				// A value of exactly 12:00 is moved to 00:00 of the same day so the range starts
				// at the day's beginning; any other time is kept as entered.
				if ((date.getHours() == 12) && (date.getMinutes() == 0)) {
					date.setHours(0);
				}				
				d_from.setValue(date);
			}
			
		});
		header.setWidget(1, 2, d_from);

		// period TO
		header.setWidget(0, 3, createBoldLabel(Resources.MSG.qr_to()));
		d_to = new DateBox();
		d_to.setFormat(format);
		d_to.setValue(d_now);
		d_to.setStyleName("plainText");
		d_to.addValueChangeHandler(new ValueChangeHandler<Date>() {
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				// A value of exactly 12:00 becomes 23:59:59 so the range covers the whole chosen
				// day.
				if ((date.getHours() == 12) && (date.getMinutes() == 0)) {
					date.setHours(23);
					date.setMinutes(59);
					date.setSeconds(59);
				}				
				d_to.setValue(date);
			}
			
		});
		header.setWidget(1, 3, d_to);

		// top buttons
		top_show = createButton(Resources.MSG.qr_run());
		header.setWidget(0, 4, top_show);
		// The run button spans both header rows, beside the labels and their inputs.
		header.getFlexCellFormatter().setRowSpan(0, 4, 2);

		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(5);
		hp.add(header);
		hp.add(createHelpButton("quickReport"));

		vp.add(hp);

		callback = new RVCallback();
		// This first response is handled by RVCallback's empty-list branch, which fills the
		// service and parameter lists.
		wa.n4Svc.qrepCommand(-1, -1, null, null, callback);

		// Created after the request is sent, but still before any response is handled, since the
		// callback cannot run before the constructor has finished.
		spacer = new HTML("<br><br><br><br>");
		showWait();

		initWidget(vp);
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() instanceof Button) {
			Button clicked_button = (Button) event.getSource();

			if (clicked_button == top_show) {

				// The table and spacer are removed before the selection check, so an alert for a
				// missing service leaves the area below the header empty.
				if (grid != null)
					vp.remove(grid);
				vp.remove(spacer);
				
				if(service_sel.getSelectedIndex()< 0){
					Window.alert(Resources.MSG.qr_serviceNotSelected());
					return;
				}
	
				showWait();
				int paramIndex,serviceId;
				String s = service_sel.getItemText(service_sel.getSelectedIndex());
				serviceId = Integer.parseInt(s.substring(0, s.indexOf(':')));// Service Id
				
				paramIndex = service_param_sel.getSelectedIndex();
				// With no parameter selected, index 0 is sent, and the heading falls back to an
				// empty string when the list has no item at that index.
				if (paramIndex == -1) paramIndex = 0;
				
				//Используется для заголовка таблицы
				rep_table_header = service_param_sel.getItemCount() > paramIndex ? service_param_sel.getItemText(paramIndex) : ""; // Service Parameter
				
				// Because the service list is filled by now, the response is rendered as a report
				// table.
				wa.n4Svc.qrepCommand(serviceId, paramIndex, d_from.getValue(), d_to.getValue(), callback);
			}
		}
	}

	@Override
	public void onChange(ChangeEvent event) {
		// A new service reloads its parameters; a table from the old selection is removed and the
		// spacer is put back.
		if(event.getSource().equals(service_sel)){
			String s = service_sel.getItemText(service_sel.getSelectedIndex());
			int serviceId = Integer.parseInt(s.substring(0, s.indexOf(':')));
			updateParamList(serviceId);
			
			if (grid != null) {
				vp.remove(grid);
				vp.add(spacer);
			}
		}else if(event.getSource().equals(service_param_sel)){
			if (grid != null) {
				vp.remove(grid);
				vp.add(spacer);
			}
		}
	}
	
	//Заполнить список параметров для услуги по ID
	private void updateParamList(int main_selected_service){
		service_param_sel.clear();
		// An id absent from params yields null, which leaves the parameter list empty.
		Vector<String> s_param = params.get(main_selected_service);
		if(s_param != null){
			for(String ss: s_param){
				service_param_sel.addItem(ss);
			}
		}
		service_param_sel.setSelectedIndex(0);
	}

	private FlexTable createRepTable(Vector<obj4_utilization> result) {
		FlexTable grid = new FlexTable();

		// configure grid table
		grid.setBorderWidth(1);
		grid.setWidth("100%");
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		// Rows 0 and 1 are both styled as headings; the date cell spans both rows and the input
		// and output headings each span two columns.
		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.getRowFormatter().addStyleName(1, "elementTable_H");
		grid.addStyleName("elementTable_A");

		grid.setWidget(0, 0, createBoldLabel(Resources.MSG.qr_date()));
		grid.getFlexCellFormatter().setRowSpan(0, 0, 2);
		grid.setWidget(0, 1, createBoldLabel(rep_table_header + ": "
			+ Resources.MSG.qr_input()));
		grid.getFlexCellFormatter().setColSpan(0, 1, 2);
		grid.getFlexCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
		grid.setWidget(0, 2, createBoldLabel(rep_table_header + ": "
			+ Resources.MSG.qr_output()));
		grid.getFlexCellFormatter().setColSpan(0, 2, 2);
		grid.getFlexCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_CENTER);

		// Because cell (0,0) spans two rows, row 1's cells 0 to 3 render under the input and
		// output headings, giving volume and cost for each.
		grid.setWidget(1, 0, createBoldLabel(Resources.MSG.qr_volume()));
		grid.setWidget(1, 2, createBoldLabel(Resources.MSG.qr_volume()));
		grid.setWidget(1, 1, createBoldLabel(Resources.MSG.qr_cost()));
		grid.setWidget(1, 3, createBoldLabel(Resources.MSG.qr_cost()));

		// Both bounds are in seconds, the unit of the span thresholds below.
		long tval_from = d_from.getValue().getTime() / 1000;
		long tval_to = d_to.getValue().getTime() / 1000;

		int row = 2;
		long vol_i = 0, vol_o = 0;
		double c_i = 0, c_o = 0;
		// -1 means no included-volume pair has been seen; the included row is drawn only when both
		// values were set.
		long included_left_in = -1, included_left_out = -1;
		DateTimeFormat df = null;

		// A span under one day shows minutes, up to 31 days shows days, and longer spans show
		// months; the default range 00:00 to 14:59:59 is 53999 s and so shows minutes.
		long tdelta = Math.abs(tval_to - tval_from);
		if (tdelta < 60 * 60 * 24) {
			df = DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm");
		} else if (tdelta > 60 * 60 * 24 && tdelta < 60 * 60 * 24 * 31) {
			df = DateTimeFormat.getFormat("MMMM dd, yyyy");
		} else {
			df = DateTimeFormat.getFormat("MMMM yyyy");
		}

		// Volumes get digit grouping with no decimals; costs get up to two decimals.
		NumberFormat util_f = NumberFormat.getFormat("###,###,###,###,###");
		NumberFormat cost_f = NumberFormat.getFormat("###,###,###,###.##");

		// The result is read as consecutive pairs: input, then output for the same period.
		Iterator<obj4_utilization> it = result.iterator();

		while (it.hasNext()) {
			obj4_utilization inItem = it.next();
			obj4_utilization outItem = it.next();
			// A pair where both ids are -1 carries the remaining included volumes instead of a
			// period, and it is left out of the totals.
			if (inItem.getId() == -1 && outItem.getId() == -1) {
				// included
				included_left_in = inItem.getService_volume();
				included_left_out = outItem.getService_volume();
			} else {
				grid.setWidget(row, 0, new Label(df.format(inItem.getPeriod())));
				vol_i += inItem.getService_volume();
				c_i += inItem.getCost();
				// The cell shows bytesToString's text, and its tooltip shows the exact count.
				Label l1 = createLabel(WAUtils.bytesToString(inItem.getService_volume()));
				l1.setTitle(util_f.format(inItem.getService_volume()));
				grid.setWidget(row, 1, l1);
				grid.setWidget(row, 2, createLabel(cost_f.format(inItem.getCost())));

				vol_o += outItem.getService_volume();
				c_o += outItem.getCost();
				Label l2 = createLabel(WAUtils.bytesToString(outItem.getService_volume()));
				l2.setTitle(util_f.format(outItem.getService_volume()));
				grid.setWidget(row, 3, l2);
				grid.setWidget(row, 4, createLabel(cost_f.format(outItem.getCost())));

				row++;
			}
		}

		// empty row
		grid.setWidget(row, 0, createHTML("<small>&nbsp;</small>"));
		grid.getFlexCellFormatter().setColSpan(row, 0, 5);

		// total
		grid.setWidget(row + 1, 0, createBoldLabel(Resources.MSG.qr_total()));
		Label l1 = createLabel(WAUtils.bytesToString(vol_i));
		l1.setTitle(util_f.format(vol_i));
		grid.setWidget(row + 1, 1, l1);
		grid.setWidget(row + 1, 2, createLabel(cost_f.format(c_i)));
		Label l2 = createLabel(WAUtils.bytesToString(vol_o));
		l2.setTitle(util_f.format(vol_o));
		grid.setWidget(row + 1, 3, l2);
		grid.setWidget(row + 1, 4, createLabel(cost_f.format(c_o)));
		grid.getRowFormatter().addStyleName(row + 1, "elementTable_H");

		// included left
		if (included_left_in != -1 && included_left_out != -1) {
			// The included row sits two rows below the total, so with three period rows it is rows
			// 2 to 4, spacer 5, total 6, spacer 7, included 8.
			row += 2;
			grid.setWidget(row, 0, createHTML("<small>&nbsp;</small>"));
			grid.getFlexCellFormatter().setColSpan(row, 0, 5);

			grid.setWidget(row + 1, 0, createBoldLabel(Resources.MSG.qr_includedleft()));
			grid.setWidget(row + 1, 1, createLabel(util_f.format(included_left_in)));
			grid.setWidget(row + 1, 2, createHTML("<small>&nbsp;</small>"));
			grid.setWidget(row + 1, 3, createLabel(util_f.format(included_left_out)));
			grid.setWidget(row + 1, 4, createHTML("<small>&nbsp;</small>"));
			grid.getRowFormatter().addStyleName(row + 1, "elementTable_H");
		}

		return grid;
	}
}
