/*
 * Lists invoices created in a chosen date range, optionally narrowed to a contract picked through
 * a search dialog, in a read-only table. The date boxes, the contract pick and the constructor all
 * end in refresh, which sends co and both dates to getInvoices and redraws every row below the
 * header. co starts as null and changes only when the dialog returns a contract.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.util.Date;
import java.util.List;

/**
 * Presents payment invoices panel
 * 
 *
 */
public class PaymentInvoicesView extends BaseView {
	private static final DateTimeFormat dtf = DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm"); 
	private DateBox.Format format = new DateBox.DefaultFormat(dtf);
	private Webadmin wa;
	
	private PelvoraTable table;
	private DateBox d_from;
	private DateBox d_to;
	private Label co_name;
	
	/**
	 * Sent to getInvoices as is, including while still null.
	 */
	private obj4_contract co = null;
	
	public PaymentInvoicesView(Webadmin wa) {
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
				// A value of exactly 12:00 is moved to 00:00 of that day, so the range starts at
				// the beginning of the picked day.
				if (date.getHours() == 12 && date.getMinutes() == 0)
					date.setHours(0);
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
				// A 12:00 value becomes 23:59:59 of the same day, e.g. March 5 12:00 becomes March
				// 5 23:59:59.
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
		
		periodPanel.add(createLabel(Resources.MSG.customer_select()));
		
		PushButton findContractBtn = new PushButton(new Image("/images/find.png"));
		findContractBtn.setTitle(Resources.MSG.customer_find());
		findContractBtn.setStyleName("navSmallButton");
		findContractBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				FindCustomerDlg dlg = new FindCustomerDlg(wa, new ObjectListener() {
					@Override
					public void setObject(obj4 obj) {
						// Only an obj4_contract result is taken; null or any other object leaves
						// the previous contract and label unchanged and skips the reload.
						if (obj != null && obj instanceof obj4_contract) {
							co = (obj4_contract)obj;
							// The label shows the contract's getHr text.
							co_name.setText(co.getHr());
							refresh();
						}
					}
				}, FindCustomerPanel.CONTRACT_NAME, FindCustomerPanel.CONTRACT_WEB_NAME);
				dlg.center();
			}
		});
		periodPanel.add(findContractBtn);
		
		co_name = createLabel("");
		periodPanel.add(co_name);

		vp.add(periodPanel);
		
		table = new PelvoraTable();
		table.getRowFormatter().addStyleName(0, "elementTable_H");
		table.addStyleName("elementTable_A");
		table.setWidth("100%");
		table.setCellPadding(2);
		table.setCellSpacing(0);
		table.setBorderWidth(1);
	
		// Unlike the confirmation view, the header has no select-all box and rows have no
		// checkboxes.
		table.setWidget(0, 0, createHLabel(Resources.MSG.payment_paymentId()));
		table.setWidget(0, 1, createHLabel(Resources.MSG.payment_create_date()));
		table.setWidget(0, 2, createHLabel(Resources.MSG.payment_paymentAmount()));
		table.setWidget(0, 3, createHLabel(Resources.MSG.payment_abonent()));
		table.setWidget(0, 4, createHLabel(Resources.MSG.payment_account()));
		table.setWidget(0, 5, createHLabel(Resources.MSG.description()));
		table.setWidget(0, 6, createHLabel(Resources.MSG.payment_status()));
		
		ScrollPanel scroll = new ScrollPanel(table);
		scroll.setWidth("100%");
		scroll.setHeight("600px");
		
		vp.add(scroll);
		
		// check entry authority
		checkRole(RoleModel.Role.SystemAdmin);
		
		// refresh data
		refresh();
		
		initWidget(vp);		
	}
		
	/**
	 * Returns without a request if either date is empty; otherwise shows the wait indicator until
	 * a callback runs.
	 */
	protected void refresh() {
		final Date startDate = d_from.getValue();
		final Date endDate = d_to.getValue();
		if (startDate == null || endDate == null)
			return;
		showWait();
		AsyncCallback<List<Invoice>> callback = new AsyncCallback<List<Invoice>>() {
			public void onFailure(Throwable caught) {
				hideWait();
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(List<Invoice> result) {
				hideWait();
				
				// Clears all data rows and keeps the header row 0.
				while (table.getRowCount() > 1)
					table.removeRow(table.getRowCount() - 1);
				int r = 1;
				for (Invoice entry : result) {
					// Id is shown with the payment method name, e.g. "15 (name)".
					table.setWidget(r, 0, createLabel(entry.getId() + " (" + entry.getMethod().getName() + ")"));
					table.setWidget(r, 1, createLabel(dtf.format(entry.getDate())));
					Label label = createLabel(entry.getAmount() + "");
					label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
					table.setWidget(r, 2, label);
					// The user is followed by the IP value from getIp, turned into text by
					// WAUtils.longToString.
					table.setWidget(r, 3, createLabel(entry.getUser() + ", IP=" + WAUtils.longToString(entry.getIp())));
					table.setWidget(r, 4, createLabel(entry.getAccountId() + ""));
					table.setWidget(r, 5, createLabel(entry.getDescr()));
					// Status code 0 shows the not-paid message and 60 shows the paid message with
					// the pay date; any other code shows the literal "unknown".
					String status = "unknown";
					if (entry.getStatus() == 0)
						status = Resources.MSG.payment_notpaid();
					else if (entry.getStatus() == 60)
						status = Resources.MSG.payment_paid() + " " + dtf.format(entry.getPayDate());
					table.setWidget(r, 6, createLabel(status));
					r++;
				}
			}
		};
		wa.n4Svc.getInvoices(co, startDate, endDate, callback);
	}
	
}
