/*
 * Shows payments fetched for a date range and payment method in a checkbox table, and lets the
 * user confirm or reject the checked rows. The constructor builds the filter controls, a table
 * whose row 0 is the header, and the two buttons; any filter change calls refresh, which asks
 * getPayments for entries and rebuilds rows 1..n. The list kept in operations lines up with the
 * table, so row i is operations.get(i-1), and onClick uses this to turn checked rows into entries
 * for changePaymentStatus. A successful status change calls refresh again, and roleFailure hides
 * both action buttons.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.PaymentStatus;
import com.pelvora.pelvora4.types.RoleModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Presents payment confirmation panel
 * 
 *
 */
public class PaymentConfirmView extends BaseView {
	/**
	 * One pattern serves both the date boxes and the table's date column, so dates are shown and
	 * typed the same way.
	 */
	private static final DateTimeFormat dtf = DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm"); 
	private DateBox.Format format = new DateBox.DefaultFormat(dtf);
	private Webadmin wa;
		
	private Button confirmButton;
	private Button rejectButton;
	private PelvoraTable table;
	private CheckBox topBox;
	private DateBox d_from;
	private DateBox d_to;
	private ListBox typeBox;
	
	/**
	 * Replaced on each successful refresh; after rejection records are dropped, element i-1 backs
	 * table row i.
	 */
	private List<AccntEntry> operations;  // table rows data
	
	public PaymentConfirmView(Webadmin wa) {
		this.wa = wa;
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("95%");
		vp.setSpacing(5);
		
		HorizontalPanel periodPanel = createHorizontalPanel();
		periodPanel.add(createLabel(Resources.MSG.period()));
		periodPanel.add(createLabel(Resources.MSG.payment_from()));
		
		d_from = new DateBox();
		d_from.setStyleName("plainText");
		d_from.setFormat(format);
		// The default range starts at 00:00:00 of the current day.
		Date date = new Date();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		d_from.setValue(date);
		d_from.addValueChangeHandler(new ValueChangeHandler<Date>() {
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				// With no start date, refresh returns without a request, so the table keeps its
				// previous rows.
				if (date == null) {
					refresh();
					return;
				}
				// A value of exactly 12:00 is moved to the start of that day, e.g. March 5 12:00
				// becomes March 5 00:00, so the whole day is included.
				if (date.getHours() == 12 && date.getMinutes() == 0)
					date.setHours(0);
				// Writing the value back shows the adjusted time; setValue without the fire flag
				// raises no further change event, so the handler does not loop.
				d_from.setValue(date);
				refresh();
			}
		});
		periodPanel.add(d_from);
		
		periodPanel.add(createLabel(Resources.MSG.payment_to()));
		
		d_to = new DateBox();
		d_to.setStyleName("plainText");
		d_to.setFormat(format);
		date = new Date();
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		d_to.setValue(date);
		d_to.addValueChangeHandler(new ValueChangeHandler<Date>() {
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				// A cleared end date is ignored and no request is made.
				if (date == null)
					return;
				// A 12:00 value becomes 23:59:59 of the same day, so the range covers that day to
				// its end.
				if (date.getHours() == 12 && date.getMinutes() == 0) {
					date.setHours(23);
					date.setMinutes(59);
					date.setSeconds(59);
				}
				d_to.setValue(date);
				refresh();
			}
		});
		periodPanel.add(d_to);
		
		periodPanel.add(createLabel(Resources.MSG.payment_type()));
		typeBox = new ListBox();
		typeBox.setStyleName("plainText");
		// Each PaymentMethod is listed under its localized label, with its name as the value that
		// refresh sends as the type.
		for (PaymentMethod method : PaymentMethod.values())
			typeBox.addItem(Resources.CONST.getString(method.getName()), method.getName());
		typeBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				refresh();	
			}
		});
		periodPanel.add(typeBox);
		
		vp.add(periodPanel);
		
		table = new PelvoraTable();
		table.getRowFormatter().addStyleName(0, "elementTable_H");
		table.addStyleName("elementTable_A");
		table.setWidth("100%");
		table.setCellPadding(2);
		table.setCellSpacing(0);
		table.setBorderWidth(1);
	
		// The header checkbox is handled by this view's onClick, which copies its state to every
		// row checkbox.
		topBox = new CheckBox();
		topBox.addClickHandler(this);
		table.setWidget(0, 0, topBox);
		table.setWidget(0, 1, createHLabel(Resources.MSG.payment_paymentId()));
		table.setWidget(0, 2, createHLabel(Resources.MSG.payment_date()));
		table.setWidget(0, 3, createHLabel(Resources.MSG.payment_abonent()));
		table.setWidget(0, 4, createHLabel(Resources.MSG.payment_account()));
		table.setWidget(0, 5, createHLabel(Resources.MSG.payment_paymentAmount()));
		table.setWidget(0, 6, createHLabel(Resources.MSG.payment_status()));
		
		ScrollPanel scroll = new ScrollPanel(table);
		scroll.setWidth("100%");
		scroll.setHeight("400px");
		
		vp.add(scroll);
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		confirmButton = createButton(Resources.MSG.payment_confirm());
		rejectButton = createButton(Resources.MSG.payment_reject());
		hp.add(confirmButton);
		hp.add(rejectButton);
		vp.add(hp);
		
		// check entry authority
		checkRole(RoleModel.Role.SystemAdmin);
		
		// refresh data
		refresh();
		
		initWidget(vp);		
	}
	
	@Override
	protected void roleFailure() {
		confirmButton.setVisible(false);
		rejectButton.setVisible(false);		
	}
	
	/**
	 * Needs both dates set, otherwise it does nothing; the selected method name and the dates go
	 * to getPayments, and the wait indicator stays up until either callback runs.
	 */
	protected void refresh() {
		final Date startDate = d_from.getValue();
		final Date endDate = d_to.getValue();
		if (startDate == null || endDate == null)
			return;
		String type = typeBox.getValue(typeBox.getSelectedIndex());
		showWait();
		AsyncCallback<List<AccntEntry>> callback = new AsyncCallback<List<AccntEntry>>() {
			public void onFailure(Throwable caught) {
				hideWait();
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(List<AccntEntry> result) {
				hideWait();
				
				// result and operations are the same list, so the removals below also shape the
				// rows drawn from result.
				operations = result;
				
				// filter PaymentStatus.rejected records
				for (Iterator<AccntEntry> i = operations.iterator(); i.hasNext();) {
					// A rejected entry points through getInvId to the payment it rejects; that
					// payment is marked rejected and the rejection record is dropped. E.g. entry 7
					// (newpayment) plus entry 9 (rejected, invId 7) leave one row, id 7, status
					// rejected.
					AccntEntry a = i.next();
					if (PaymentStatus.rejected == a.getStatus()) {
						AccntEntry entry = findOperations(a.getInvId());
						if (entry != null) 
							entry.setStatus(PaymentStatus.rejected);
						i.remove();
					}	
				}
					
				// Removes every data row and keeps the header in row 0.
				while (table.getRowCount() > 1)
					table.removeRow(table.getRowCount() - 1);
				int r = 1;
				for (AccntEntry entry : result) {
					// Each row gets a fresh unchecked box in column 0, the column onClick reads.
					table.setWidget(r, 0, new CheckBox());
					table.setWidget(r, 1, createLabel(entry.getId() + ""));
					table.setWidget(r, 2, createLabel(dtf.format(entry.getDate())));
					String customer = entry.getCustomer();
					if (customer != null) {
						// The customer text is escaped first, so only the image tags put in for
						// the /PERSONAL or /CORPORATE marker are read as HTML; e.g.
						// "Smith/PERSONAL" becomes "Smith" followed by the personal-contract icon.
						customer = SafeHtmlUtils.htmlEscape(customer);
						if (customer.contains("/PERSONAL"))
							customer = customer.replace("/PERSONAL", " <img src=\"/images/personal.png\" alt=\"Personal contract\" valign=bottom>");
						else if (customer.contains("/CORPORATE"))
							customer = customer.replace("/CORPORATE", " <img src=\"/images/corporate.png\" alt=\"Corporate contract\" valign=bottom>");
					}
					table.setWidget(r, 3, createHTML(customer));
					table.setWidget(r, 4, createLabel(entry.getAccount()));
					Label label = createLabel(entry.getAmount() + "");
					label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
					table.setWidget(r, 5, label);
					table.setWidget(r, 6, createLabel(Resources.CONST.getString(entry.getStatus().name())));
					r++;
				}
			}
		};
		wa.n4Svc.getPayments(type, startDate, endDate, callback);
	}
	
	/**
	 * Linear search over the current operations; returns the first entry whose id matches, or
	 * null.
	 */
	protected AccntEntry findOperations(int id) {
		for (Iterator<AccntEntry> i = operations.iterator(); i.hasNext();) {
			AccntEntry a = i.next();
			if (a.getId() == id)
				return a;
			}	
		return null;
	}
	
	public void onClick(ClickEvent event) {
		if (event.getSource() == topBox) {
			// Row 0 is skipped because it holds the header checkbox.
			for (int i = 1; i < table.getRowCount(); i++) {
				Widget w = table.getWidget(i, 0);
				if (w != null)
					((CheckBox)w).setValue(topBox.getValue());
			}
		} else if (event.getSource() == confirmButton) {
			List<AccntEntry> list = new ArrayList<AccntEntry>();
			for (int i = 1; i < table.getRowCount(); i++) {
				Widget w = table.getWidget(i, 0);
				if (w != null && ((CheckBox)w).getValue()) {
					// Relies on rows matching operations in order; a row i maps to entry i-1.
					AccntEntry o = operations.get(i-1);  
					// Only entries still in newpayment status are sent; if none are checked, no
					// request is made.
					if (o.getStatus() == PaymentStatus.newpayment)
						list.add(o);
				}
			}
			if (list.size() > 0) {
				AsyncCallback<Void> callback = new AsyncCallback<Void>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}
					@Override
					public void onSuccess(Void result) {
						// Reloads so the new statuses show in the table.
						refresh();
					}
				};
				wa.n4Svc.changePaymentStatus(list, PaymentStatus.confirmed, callback);
			}
		} else if (event.getSource() == rejectButton) {
			List<AccntEntry> list = new ArrayList<AccntEntry>();
			for (int i = 1; i < table.getRowCount(); i++) {
				Widget w = table.getWidget(i, 0);
				if (w != null && ((CheckBox)w).getValue()) {
					AccntEntry o = operations.get(i-1);  
					// Any checked entry not already rejected is sent, whether it is new or
					// confirmed.
					if (o.getStatus() != PaymentStatus.rejected)
						list.add(o);
				}
			}
			// The count in the question is the number of entries that will actually change status.
			if (list.size() > 0 && Window.confirm(Resources.MSG.payment_rejectQuestion(list.size()))) {
				String s = Window.prompt(Resources.MSG.payment_rejectReason(), "");
				// An empty or cancelled reason leaves each entry's description unchanged, but the
				// rejection is still sent.
				if (s != null && s.length() > 0) {
					for (AccntEntry o : list)
						o.setDescr(s);
				}
				AsyncCallback<Void> callback = new AsyncCallback<Void>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
						// Reloads after a failure too, so the table shows the server's state.
						refresh();
					}
					@Override
					public void onSuccess(Void result) {
						refresh();
					}
				};
				wa.n4Svc.changePaymentStatus(list, PaymentStatus.rejected, callback);
			}
		} else
			super.onClick(event);
	}
}
