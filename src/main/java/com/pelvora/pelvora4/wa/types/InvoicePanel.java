/*
 * Builds a form for printing a receipt or an invoice for one contract and account, with number,
 * date, amount, basis and output format. The receipt and invoice buttons share printInvoice, which
 * checks the amount and opens a report URL carrying the form values in a new browser window. Close
 * hands its click to the back handler supplied by the caller, and other clicks go to the base
 * view.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.Webadmin;

import java.util.Date;

public class InvoicePanel extends BaseView {
	private ClickHandler backHandler;
	private obj4_contract contract;
	private TextBox amountText;
	private Button closeButton;
	private Button invoiceButton;
	private Button receiptButton;
	private ListBox formatBox;
	private TextBox basisText;
	private TextBox numberText;
	private TextBox dateText;

	public InvoicePanel(ClickHandler clickHandler, Webadmin wa,
			obj4_account account, obj4_contract contract) {
		// clickHandler is called by Close to leave the panel; account is read only for its id
		// label, while contract is kept for the report URL.
		backHandler = clickHandler;
		this.contract = contract;

		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(5);
		// Grid
		Grid g = new Grid(7, 2);
		g.setBorderWidth(0);
		g.setCellPadding(3);
		g.setCellSpacing(0);
		g.setWidth("100%");
		g.getColumnFormatter().setWidth(0, "150px");
		g.addStyleName("elementTable_A");
		// 0
		g.setWidget(0, 0,
				createBoldLabel(Resources.MSG.contract() + ":"));
		g.setWidget(0, 1, createLabel(contract.getName()));
		// 1
		g.setWidget(1, 0,
				createBoldLabel(Resources.MSG.account() + ":"));
		g.setWidget(1, 1, createLabel(account.getId()+""));
		// 2
		g.setWidget(2, 0,
				createBoldLabel(Resources.MSG.number() + ":"));
		// Defaults are number "1", today's date as dd.MM.yyyy, an empty amount and the
		// advance-payment text as basis.
		numberText = createTextBox("1");
		g.setWidget(2, 1, numberText);
		// 3
		g.setWidget(3, 0,
				createBoldLabel(Resources.MSG.date() + ":"));
		DateTimeFormat format = DateTimeFormat.getFormat("dd.MM.yyyy");
		dateText = createTextBox(format.format(new Date()));
		g.setWidget(3, 1, dateText);
		// 4
		g.setWidget(4, 0,
				createBoldLabel(Resources.MSG.amount() + ":"));
		amountText = createTextBox();
		g.setWidget(4, 1, amountText);
		// 5
		g.setWidget(5, 0,
				createBoldLabel(Resources.MSG.basis() + ":"));
		basisText = createTextBox(Resources.MSG.advance_payment());
		g.setWidget(5, 1, basisText);
		// 6
		formatBox = new ListBox(false);
		formatBox.setStyleName("plainText");
		// Each item's value is the format name put into the URL; the first item, html, is
		// preselected.
		formatBox.addItem(Resources.MSG.report_web(), "html");
		formatBox.addItem(Resources.MSG.report_pdf(), "pdf");
		formatBox.addItem(Resources.MSG.report_ods(), "ods");
		formatBox.addItem(Resources.MSG.report_odt(), "odt");
		formatBox.setSelectedIndex(0);
		g.setWidget(6, 0,
				createBoldLabel(Resources.MSG.report_format() + ":"));
		g.setWidget(6, 1, formatBox);

		vp.add(g);
		// Buttons
		HorizontalPanel hp = createHorizontalPanel();
		receiptButton = createButton(Resources.MSG.account_receipt());
		hp.add(receiptButton);
		invoiceButton = createButton(Resources.MSG.account_invoice());
		hp.add(invoiceButton);
		closeButton = createButton(Resources.MSG.close());
		hp.add(closeButton);

		vp.add(hp);

		initWidget(vp);
	}

	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == closeButton) {
			// Close passes its own click event on to the back handler.
			backHandler.onClick(event);
		} else if (event.getSource() == receiptButton) {
			printInvoice("ReceiptReport");
		} else if (event.getSource() == invoiceButton) {
			printInvoice("InvoiceReport");
		} else {
			super.onClick(event);
		}
	}

	/**
	 * clazz is sent as reportId, e.g. "InvoiceReport" from the invoice button.
	 */
	private void printInvoice(String clazz) {
		double amount = 0;
		String s = amountText.getText();
		if (s != null && s.length() > 0) {
			try {
				// An empty, unparsable or zero amount all end up as 0 and are rejected by the
				// alert below before any URL is built.
				amount = Double.parseDouble(s);
			} catch (Exception e) {
				// an unparsable amount is treated as not defined
			}
		}
		if (amount == 0) {
			Window.alert(Resources.MSG.report_amount_not_defined());
			return;
		}

		showWait();
		String basis = basisText.getText();
		String format = formatBox.getValue(formatBox.getSelectedIndex());
		// For example pdf, contract 7 and amount "1500" give
		// report.print?format=pdf&reportId=InvoiceReport&contractId=7&amount=1500.0 followed by
		// number and date; the amount is the parsed double, while number, date and basis are
		// query-encoded.
		String url = GWT.getModuleBaseURL() + "report.print?format=" + format
				+ "&reportId=" + clazz;
		url += "&contractId=" + contract.getId();
		url += "&amount=" + amount;
		url += "&number=" + URL.encodeQueryString(numberText.getText());
		url += "&date=" + URL.encodeQueryString(dateText.getText());
		// Basis is left out of the URL when empty.
		if (basis != null && basis.length() > 0) {
			url += "&basis=" + URL.encodeQueryString(basis);
		}
		// Window.open returns without waiting for the report, so the wait popup is hidden straight
		// after opening.
		Window.open(url, "_blank", null);
		hideWait();

	}

}
