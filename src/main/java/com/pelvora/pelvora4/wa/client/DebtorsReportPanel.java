/*
 * Adds a numeric limit parameter next to the contract group to a report panel, plus a button that
 * sends debtor emails. Clicking it turns the current parameters into a DebtorsEmailReport request
 * to the report service and shows the returned string in an alert. updateParams normalises the
 * limit box into a double string before either the report or the email request uses it.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public class DebtorsReportPanel extends ReportPanel {
	
	/**
	 * Key of the limit entry, used both in params and in the data sent with the email request.
	 */
	public final static String LIMIT = "limit";

	private TextBox limitBox;
	private Button sendButton;

	public DebtorsReportPanel(Webadmin wa, obj4_report objReport) {
		super(wa, objReport);
	}
	

	@Override
	protected void createParamsPanel(int row, obj4_report objReport) {
		// The contract group goes in from column 0 and the limit label and box at columns 2 and 3;
		// both start from the report's stored parameter values.
		addGroupContractParam(row, 0, findParam("contractGroupId").getAttribute_value());
		addLimitParam(row, 2, findParam(LIMIT).getAttribute_value());
	}

	protected void addLimitParam(int row, int col, String value) {
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_limit()));
		limitBox = createTextBox(value);
		limitBox.setWidth("100%");
		paramsTable.setWidget(row, col, limitBox);
		// Keeps the initial value unparsed until updateParams replaces it with the box contents.
		params.put(LIMIT, value);
	}
	
	@Override
	protected void updateParams() {
		super.updateParams();
		// E.g. "12" becomes "12.0" and a blank box "0.0"; text that is not a number makes
		// Double.parseDouble throw NumberFormatException.
		String value = limitBox.getValue();
		if (value != null && value.trim().length() > 0)
			params.put(LIMIT, "" + Double.parseDouble(value.trim()));
		else
			params.put(LIMIT, "0.0");
	}
	
	@Override
	public void initButtons(Panel panel) {
		super.initButtons(panel);
		sendButton = createButton(Resources.MSG.report_send_debtors(), Resources.MSG.report_send_debtors_title());
		panel.add(sendButton);
	}
	
	@Override
	public void onClick(ClickEvent event) {
		// Only the send button is handled here; every other source goes to the base panel.
		if (event.getSource() == sendButton)
			sendEmails();
		else 
			super.onClick(event);
	}
	
	private void sendEmails() {
		// The wait indicator is shown after updateParams, so a limit that does not parse leaves none.
		updateParams();
		showWait();
		// Builds an html report sent to SCREEN with just two attributes, contractGroupId and
		// limit, read from params after updateParams has refreshed them.
		obj4_report obj = new obj4_report();
		obj.setFormat("html");
		obj.setOut(SCREEN);
		obj.setClazz("DebtorsEmailReport");
		obj4_unidata data = new obj4_unidata();
		
		obj.data = new Vector<obj4_unidata>();
		data.setAttribute_name("contractGroupId");
		data.setAttribute_value(params.get("contractGroupId"));
		obj.data.add(data);
		
		data = new obj4_unidata();
		data.setAttribute_name(LIMIT);
		data.setAttribute_value(params.get(LIMIT));
		obj.data.add(data);

		// Both outcomes hide the wait indicator; on success the service's reply text is shown as
		// it is.
		wa.n4ReportService.runReport(obj, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				hideWait();
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(String result) {
				hideWait();
				Window.alert(result);
			}
		});
	}

}
