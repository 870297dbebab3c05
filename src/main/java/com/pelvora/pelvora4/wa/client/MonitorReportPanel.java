/*
 * Report panel for traffic monitoring that adds local IP, remote IP and protocol filters to the
 * period, record-count, contract and datasource parameters. Each add method places widgets in
 * paramsTable and puts the saved value into params. updateParams reads the widgets back, letting a
 * typed port override the protocol list and converting IP text to numbers through WAUtils.
 * loadContracts fills the contract list from the server and reselects the saved contract id.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.dataset;

public class MonitorReportPanel extends ReportPanel {
  public static final String LOCAL_IP= "localIp";
  public static final String REMOTE_IP= "remoteIp";
  public static final String PROTOCOL= "protocol";
  public static final String PROTOCOL_AGR= "protocolAgr";

  private TextBox localIpBox, remoteIpBox;
  private ListBox protocolBox;
  private TextBox portBox;
  private CheckBox agrProtocolBox;

  public MonitorReportPanel(Webadmin wa, obj4_report obj) {
    super(wa, obj);
  }

  protected void createParamsPanel(int row, obj4_report obj) {
    String value;
    int col= 0;

    value= findParam("period").getAttribute_value();
    if (value == null || value.length() == 0)
      value= Period.DAY.toString();
    addPeriodParam(row, col, value, obj.data);
    // The post-increments lay out three rows: period and record count, then contract, local IP and
    // remote IP, then protocol and datasource.
    addRecordCountParam(row++, 3, findParam("recordCount").getAttribute_value());
    addContractParam(row, 0, findParam("contractId").getAttribute_value());
    addLocalIpParam(row, 2, findParam(LOCAL_IP).getAttribute_value());
    addRemoteIpParam(row++, 4, findParam(REMOTE_IP).getAttribute_value());
    addProtocolParam(row, 0, findParam(PROTOCOL).getAttribute_value());
    addDatasourceParam(row, 4, findParam("datasource").getAttribute_value());
  }

  protected void addProtocolParam(int row, int col, String value) {
    params.put(PROTOCOL, value);

    protocolBox= new ListBox(false);
    protocolBox.setStyleName("plainText");
    // Item values are port lists, with commas and ranges; the 'all' entry has an empty value.
    protocolBox.addItem(Resources.MSG.report_all(), "");
    protocolBox.addItem("WWW", "80,443");
    protocolBox.addItem("SMTP", "25");
    protocolBox.addItem("IMAP", "143");
    protocolBox.addItem("POP3", "110");
    protocolBox.addItem("FTP", "21");
    protocolBox.addItem("SSH", "22");
    protocolBox.addItem("SMB", "137-139,445");
    protocolBox.setWidth("100%");

    if (value != null && value.length() > 0) {
      // Index 0 ('all') is skipped. A saved value equal to an item's ports selects it and blanks
      // the port box, so '25' shows SMTP with no port, while '8080' keeps 'all' and puts 8080 in
      // the box.
      for (int i= 1; i<protocolBox.getItemCount(); i++) {
        if (protocolBox.getValue(i).equals(value)) {
          protocolBox.setSelectedIndex(i);
          value= ""; // set port
        }
      }
    }

    portBox= createTextBox(value);

    paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_protocol()));
    paramsTable.setWidget(row, col++, protocolBox);
    paramsTable.setWidget(row, col++, portBox);

    obj4_unidata param= findParam(PROTOCOL_AGR);
    // The aggregation checkbox is created only when the report defines that parameter.
    if (param != null) {
      agrProtocolBox= new CheckBox(Resources.MSG.report_arg_by_protocol() + "      ");
      agrProtocolBox.setStyleName("plainText");
      agrProtocolBox.setValue(Boolean.parseBoolean(param.getAttribute_value()));
      paramsTable.setWidget(row, col, agrProtocolBox);
    }

  }

  protected void addLocalIpParam(int row, int col, String value) {

    paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_localIp()));

    localIpBox= createTextBox(value);
    localIpBox.setWidth("100%");

    paramsTable.setWidget(row, col, localIpBox);

    // The raw text is stored here; updateParams replaces it with the numeric form.
    params.put(LOCAL_IP, value);
  }

  protected void addRemoteIpParam(int row, int col, String value) {

    paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_remoteIp()));

    remoteIpBox= createTextBox(value);
    remoteIpBox.setWidth("100%");

    paramsTable.setWidget(row, col, remoteIpBox);

    params.put(REMOTE_IP, value);
  }

  protected void updateParams() {
    // Base parameters are collected first, then this panel's own filters.
    super.updateParams();

    // A non-blank port box wins over the list: SMTP selected with '2525' typed sends 2525; a blank
    // box with 'all' selected sends an empty string.
    String value= portBox.getValue();
    if (value == null || value.trim().length() == 0)
      value= protocolBox.getValue(protocolBox.getSelectedIndex());
    params.put(PROTOCOL, value);

    if (agrProtocolBox != null)
      params.put(PROTOCOL_AGR, agrProtocolBox.getValue() + "");

    value= localIpBox.getValue();
    // Non-blank IP text is trimmed and converted with WAUtils.stringToLong; a blank box stores
    // null for the key.
    if (value != null && value.trim().length() > 0)
      params.put(LOCAL_IP, WAUtils.stringToLong(value.trim()) + "");
    else
      params.put(LOCAL_IP, null);

    value= remoteIpBox.getValue();
    if (value != null && value.trim().length() > 0)
      params.put(REMOTE_IP, WAUtils.stringToLong(value.trim()) + "");
    else
      params.put(REMOTE_IP, null);
  }

  protected void loadContracts() {
    if (contractBox == null)
      return;

    contractBox.clear();

    String query= "";
    // An empty query with range 0 to Integer.MAX_VALUE asks for the whole contract collection.
    int maxValue= Integer.MAX_VALUE;

    // Saved contract id, read before the request because the callback changes params.
    final String value= params.get("contractId");

    wa.n4Svc.getElementCollection(query, 0, maxValue, "contract", 
        new AsyncCallback<dataset>() {
      public void onFailure(Throwable caught) {
        contractBox.clear();
        new WebadminExceptionHandler(caught);
      }
      public void onSuccess(dataset result) {
        int id= 0;
        if (value != null && value.length() > 0) {
          id= Integer.parseInt(value);
          // The id is removed and only put back when a matching contract is found, so an unknown
          // id leaves no contractId in params.
          params.remove("contractId");
        }

        contractBox.addItem(Resources.MSG.report_all(), "0");
        for (obj4 obj : result.elements) {
          contractBox.addItem(((obj4_contract)obj).getName(), obj.getId()+"");
          if (id == obj.getId()) {
            int i= contractBox.getItemCount()-1;
            contractBox.setSelectedIndex(i);
            params.put("contractId", contractBox.getValue(i));
          }
        }

        // With no saved id, the selected entry's value is stored and services are loaded; when a
        // saved id was given, loadServices is not called here.
        if (id <= 0) {// Set the first contract
          params.put("contractId", contractBox.getValue(contractBox.getSelectedIndex()));

          loadServices();
        }
      }
    });
  }

}
