/*
 * Flow report parameters on top of the base report panel: besides period, record count and
 * contract, it adds local IP, remote IP and protocol or port filters. createParamsPanel builds the
 * widgets from the saved report parameters and seeds the shared params map with their raw values.
 * updateParams later reads the widgets back and overwrites those entries, passing IP text through
 * WAUtils.stringToLong and letting a typed port override the protocol preset. loadContracts fills
 * the contract list from the server and restores a saved contract selection.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.dataset;

/**
 * Отчет с использованием потоков.
 */
public class FlowReportPanel extends ReportPanel {

	/**
	 * Keys shared by the saved report parameters read with findParam and by the params map.
	 */
	public static final String LOCAL_IP = "localIp";
	public static final String REMOTE_IP = "remoteIp";
	public static final String PROTOCOL = "protocol";
	public static final String PROTOCOL_AGR = "protocolAgr";
	
	private TextBox localIpBox;
	private TextBox remoteIpBox;
	private ListBox protocolBox;
	private TextBox portBox;

	public FlowReportPanel(Webadmin wa, obj4_report obj) {
		super(wa, obj);
	}

	/*
	 * @see com.pelvora.pelvora4.wa.client.ReportPanel#createParamsPanel(int, obj4_report)
	 */
	@Override
	protected void createParamsPanel(int row, obj4_report obj) {
		// An empty saved period falls back to a day period.
		String value = findParam("period").getAttribute_value();
		if(value == null || value.length() == 0) {
			value = Period.DAY.toString();
		}
		addPeriodParam(row, 0, value, obj.data);
		// The post-increments place period and record count on one row, contract on the next, both
		// IP fields on the third and the protocol selector on the fourth.
		addRecordCountParam(row++, 3, findParam("recordCount").getAttribute_value());
		addContractParam(row++, 0, findParam("contractId").getAttribute_value());
		addLocalIpParam(row, 0, findParam(LOCAL_IP).getAttribute_value());
		addRemoteIpParam(row++, 2, findParam(REMOTE_IP).getAttribute_value());
		addProtocolParam(row, 0, findParam(PROTOCOL).getAttribute_value());
	}

	protected void addProtocolParam(int row, int col, String value) {
		// Seeds params with the saved value; updateParams replaces it with the widget state.
		params.put(PROTOCOL, value); // default
		protocolBox = new ListBox(false);
		protocolBox.setStyleName("plainText");
		// Item values are port lists; the first item, all, has an empty value.
		protocolBox.addItem(Resources.MSG.report_all(), "");
		protocolBox.addItem("WWW", "80,443,8080");
		protocolBox.addItem("SMTP", "25");
		protocolBox.addItem("IMAP", "143");
		protocolBox.addItem("POP3", "110");
		protocolBox.addItem("FTP", "21");
		protocolBox.addItem("SSH", "22");
		protocolBox.addItem("SMB", "137-139,445");
		protocolBox.setWidth("100%");
		if(value != null && value.length() > 0) {
			// A saved value equal to a preset selects that preset and clears value so the port box
			// starts empty; otherwise the value lands in the port box. For example "25" selects
			// SMTP, while "3389" matches no preset and shows as a custom port. Index 0 is skipped
			// because its value is empty.
			for (int i = 1; i < protocolBox.getItemCount(); i++) {
				if(protocolBox.getValue(i).equals(value)) {
					protocolBox.setSelectedIndex(i);
					value = "";
				}
			}
		}	
		portBox = createTextBox(value);
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_protocol()));
		paramsTable.setWidget(row, col++, protocolBox);
		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_protocol_setport()));
		paramsTable.setWidget(row, col++, portBox);		
	}

	/**
	 * Stores the raw saved text in params; updateParams later replaces it with the converted form.
	 */
	protected void addLocalIpParam(int row, int col, String value) {
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_localIp()));
		localIpBox = createTextBox(value);
		localIpBox.setWidth("100%");
		paramsTable.setWidget(row, col, localIpBox);
		params.put(LOCAL_IP, value);
	}

	protected void addRemoteIpParam(int row, int col, String value) {
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_remoteIp()));
		remoteIpBox = createTextBox(value);
		remoteIpBox.setWidth("100%");
		paramsTable.setWidget(row, col, remoteIpBox);
		params.put(REMOTE_IP, value);
	}

	/*
	 * @see com.pelvora.pelvora4.wa.client.ReportPanel#updateParams()
	 */
	@Override
	protected void updateParams() {
		// Base parameters are collected first, then this panel's entries are overwritten.
		super.updateParams();

		String value = portBox.getValue();
		// A non-blank port box wins over the list: port "3389" with WWW selected sends "3389".
		if(value == null || value.trim().length() == 0) {
			value = protocolBox.getValue(protocolBox.getSelectedIndex());
		}
		params.put(PROTOCOL, value);

		value = localIpBox.getValue();
		// Trimmed IP text goes through WAUtils.stringToLong and is stored as a string; blank text
		// stores null.
		if(value != null && value.trim().length() > 0) {
			params.put(LOCAL_IP, WAUtils.stringToLong(value.trim())+"");
		} else {
			params.put(LOCAL_IP, null);
		}
		value = remoteIpBox.getValue();
		if(value != null && value.trim().length() > 0) {
			params.put(REMOTE_IP, WAUtils.stringToLong(value.trim())+"");
		} else {
			params.put(REMOTE_IP, null);
		}
	}

	@Override
	protected void loadContracts() {
		// Nothing to load when the contract parameter widget was not created.
		if(contractBox == null) {
			return;
		}
		contractBox.clear();
		String query = "";
		int maxValue = Integer.MAX_VALUE;
		// Captured before the asynchronous call so the callback can restore the saved contract.
		final String value = params.get("contractId");
		// An empty query with the range 0 to Integer.MAX_VALUE requests contracts over the widest
		// possible range.
		wa.n4Svc.getElementCollection(query, 0, maxValue , "contract",
				new AsyncCallback<dataset>() {
					public void onFailure(Throwable caught) {
						contractBox.clear();
						new WebadminExceptionHandler(caught);
					}

					public void onSuccess(dataset result) {
						int id = 0;
						// The saved id is removed from params and put back only if a listed
						// contract has that id, so an unknown id leaves contractId absent.
						if(value != null && value.length() > 0) {
							id = Integer.parseInt(value);
							params.remove("contractId");
						}
						// The all item, with value "0", always comes first.
						contractBox.addItem(Resources.MSG.report_all(), "0");
						for(obj4 obj : result.elements) {
							contractBox.addItem(((obj4_contract)obj).getName(), obj.getId()+"");
							if(id == obj.getId()) {
								int i = contractBox.getItemCount()-1;
								contractBox.setSelectedIndex(i);
								params.put("contractId", contractBox.getValue(i));
							}
						}
						// Only when no contract id was saved does this store the current
						// selection's value as contractId and load services.
						if(id <= 0) {
							params.put("contractId", contractBox.getValue(contractBox.getSelectedIndex()));
							loadServices();
						}
					}
				});
	}
}
