/*
 * A five-page wizard that collects a tariff, a group/contract/service scope, a sum, a reason and,
 * for contract recalculation, an account, then sends everything in one recalculation call.
 * initSteps builds every page up front. runStep(n) checks the page before n, prepares page n, and
 * returns false to keep the user where they are. The group, contract and service boxes cascade:
 * each load clears the boxes below it, and its callback starts the next load and re-selects the id
 * chosen before. Across these boxes and the id fields, -1 means not selected, 0 means all, and a
 * positive value is a real id.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Selection state lives in the int id fields, which the change handlers and load callbacks keep in
 * step with the list boxes. contractList and serviceList are filled only by runStep(5) and read by
 * finishStep.
 */
public class RecalculationWizard extends AbstractWizard
{
  private ListBox tariffBox;
  private Webadmin wa;
  private ArrayList<obj4_tariff> tariffList;
  private ListBox contractGroupBox;
  private ListBox contractBox;
  private ListBox serviceBox;
  private ListBox accountBox;
  /**
   * Holds -1 for none, 0 for all groups, or a group id; it starts at 0, so loadContractGroups
   * first selects the all item.
   */
  private int contractGroupId;
  protected int contractId;
  protected int serviceId;
  private TextBox recalcSumField;
  private TextArea reasonField;
  private int tariffId;
  private double recalcSum;
  private RadioButton contractButton, serviceButton;
  private FlexTable table;
  private List<Integer> serviceList;
  private List<Integer> contractList;
  private int accountId;

  public RecalculationWizard(ClickHandler backHandler, Webadmin webadmin)
  {
    super(backHandler);
    this.wa = webadmin;
    init();
  }

  protected int getSteps()
  {
    return 5;
  }

  protected void initSteps()
  {
    VerticalPanel panel = new VerticalPanel();
    panel.setWidth("600px");
    panel.setHeight("300px");
    panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    panel.setSpacing(5);
    Label label = createLabel(Resources.MSG.wizard_selectTariff());
    panel.add(label);
    panel.setCellHeight(label, "20px");

    tariffBox = new ListBox();
    tariffBox.setStyleName("plainText");
    tariffBox.setVisibleItemCount(1);
    // Fetches every tariff (empty query, offset 0, no upper limit) asynchronously, so the box
    // fills only when the reply arrives; each item's value is the tariff id as text, which
    // runStep(2) parses back.
    wa.n4Svc.getElementCollection("", 0, Integer.MAX_VALUE, "tariff", new AsyncCallback<dataset>()
    {
      public void onSuccess(dataset result)
      {
        tariffList = new ArrayList<obj4_tariff>();
        for (obj4 obj : result.elements) {
          obj4_tariff tariff = (obj4_tariff)obj;
          tariffBox.addItem(tariff.getName(), tariff.getId() + "");
          tariffList.add(tariff);
        }
      }

      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }
    });
    panel.add(tariffBox);
    addPanel(1, panel);

    loadContractGroups();

    panel = new VerticalPanel();
    panel.setWidth("600px");
    panel.setHeight("300px");
    panel.setSpacing(5);
    panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    contractGroupBox = new ListBox(false);
    contractGroupBox.setStyleName("plainText");
    // loadContractGroups relies on these two items staying at indexes 0 and 1, so that index
    // contractGroupId + 1 selects them.
    contractGroupBox.addItem(Resources.MSG.report_not_selected(), "-1");
    contractGroupBox.addItem(Resources.MSG.report_all(), "0");
    label = createLabel(Resources.MSG.contractGroup());
    panel.add(label);
    panel.setCellHeight(label, "20px");
    panel.add(contractGroupBox);
    panel.setCellHeight(contractGroupBox, "20px");
    contractGroupBox.addChangeHandler(new ChangeHandler()
    {
      public void onChange(ChangeEvent event)
      {
        int i = contractGroupBox.getSelectedIndex();
        // Item values are always numeric, so parseInt holds; with no selection the id falls back
        // to the not-selected sentinel, and the contracts are then reloaded for the new group.
        if (i >= 0)
          contractGroupId = Integer.parseInt(contractGroupBox.getValue(i));
        else
          contractGroupId = -1;
        loadContracts();
      }
    });
    contractBox = new ListBox(false);
    contractBox.setStyleName("plainText");
    contractBox.addItem(Resources.MSG.report_not_selected(), "-1");
    label = createLabel(Resources.MSG.contract());
    panel.add(label);
    panel.setCellHeight(label, "20px");
    panel.add(contractBox);
    panel.setCellHeight(contractBox, "20px");
    contractBox.addChangeHandler(new ChangeHandler()
    {
      public void onChange(ChangeEvent event)
      {
        int i = contractBox.getSelectedIndex();
        if (i >= 0)
          contractId = Integer.parseInt(contractBox.getValue(i));
        else
          contractId = -1;
        // A new contract resets the service choice to 0 (all) before the service list is rebuilt
        // for that contract.
        serviceId = 0;
        loadServices();
      }
    });
    serviceBox = new ListBox(false);
    serviceBox.setStyleName("plainText");
    serviceBox.addItem(Resources.MSG.report_not_selected(), "-1");
    serviceBox.addChangeHandler(new ChangeHandler()
    {
      public void onChange(ChangeEvent event)
      {
        int i = serviceBox.getSelectedIndex();
        if (i >= 0)
          serviceId = Integer.parseInt(serviceBox.getValue(i));
        else
          serviceId = -1;
      }
    });
    label = createLabel(Resources.MSG.service());
    panel.add(label);
    panel.setCellHeight(label, "20px");
    panel.add(serviceBox);
    addPanel(2, panel);

    panel = new VerticalPanel();
    panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    panel.setWidth("600px");
    panel.setHeight("300px");
    panel.setSpacing(5);
    HorizontalPanel hbox = createHorizontalPanel();
    label = createLabel(Resources.MSG.wizard_recalc_sum());
    hbox.add(label);
    recalcSumField = createTextBox();
    hbox.add(recalcSumField);
    panel.add(hbox);
    panel.setCellHeight(hbox, "20px");
    label = createLabel(Resources.MSG.wizard_recalc_descr());
    panel.add(label);
    panel.setCellHeight(label, "20px");
    reasonField = new TextArea();
    reasonField.setWidth("100%");
    reasonField.addStyleName("plainText");
    panel.add(reasonField);
    panel.setCellHeight(reasonField, "60px");
    label = createLabel(Resources.MSG.wizard_recalc_kind());
    panel.add(label);
    panel.setCellHeight(label, "20px");
    // Both buttons share the group name calcKind, so choosing one clears the other. Contract kind
    // is the default, and this choice decides in runStep and finishStep whether contractList with
    // an account or serviceList is used.
    contractButton = new RadioButton("calcKind", Resources.MSG.wizard_recalc_contract());
    contractButton.setStyleName("plainText");
    contractButton.setValue(true);
    serviceButton = new RadioButton("calcKind", Resources.MSG.wizard_recalc_service());
    serviceButton.setStyleName("plainText");
    hbox = createHorizontalPanel();
    hbox.add(contractButton);
    hbox.add(serviceButton);
    panel.add(hbox);
    panel.setCellHeight(hbox, "20px");
    addPanel(3, panel);

    panel = new VerticalPanel();
    panel.setWidth("600px");
    panel.setHeight("300px");
    panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    panel.setSpacing(5);
    hbox = createHorizontalPanel();
    label = createLabel(Resources.MSG.wizard_selectAccount());
    hbox.add(label);
    accountBox = new ListBox();
    accountBox.setStyleName("plainText");
    accountBox.setVisibleItemCount(1);
    hbox.add(accountBox);
    panel.add(hbox);
    addPanel(4, panel);

    panel = new VerticalPanel();
    panel.setWidth("600px");
    panel.setHeight("300px");
    panel.setSpacing(5);
    panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
    // runStep(5) rebuilds this summary table each time the last page is reached.
    table = new FlexTable();
    table.setBorderWidth(1);
    panel.add(table);
    panel.add(createHTML(Resources.MSG.completeTransactionComment()));
    addPanel(5, panel);
  }

  protected String getTitle(int current_step, int steps)
  {
    // The total comes from getSteps(), not from the steps argument.
    return Resources.MSG.wizard_recalculationStep(current_step, getSteps());
  }

  /**
   * Called with the number of the page about to be shown. It validates the page before it, loads
   * what that page needs, and returns true to advance, or false after an alert to stay. Step
   * numbers without a branch return false.
   */
  protected boolean runStep(int step)
  {
    if (step == 2) {
      if (tariffBox.getSelectedIndex() < 0) {
        Window.alert(Resources.MSG.wizard_oldTariffShouldSpecified());
        return false;
      }
      // The tariff id is stored before loadContractGroups runs, because the contract and service
      // queries filter by it.
      tariffId = Integer.parseInt(tariffBox.getValue(tariffBox.getSelectedIndex()));
      loadContractGroups();
      return true;
    }

    if (step == 3) {
      // Passes if any of the three ids is 0 or positive; it stops only when group, contract and
      // service are all -1.
      if ((contractGroupId < 0) && (contractId < 0) && (serviceId < 0)) {
        Window.alert(Resources.MSG.wizard_nothingSpecified());
        return false;
      }
      return true;
    }

    if (step == 4) {
      // Accounts belong to a contract, so page 4 is only needed for contract recalculation; for
      // service recalculation the result of skipStep() is returned instead.
      if (contractButton.getValue()) {
        loadAccounts();
        return true;
      }
      return skipStep();
    }

    if (step == 5) {
      if (contractButton.getValue()) {
        if (accountBox.getSelectedIndex() < 0) {
          Window.alert(Resources.MSG.wizard_accountNotSpecified());
          return false;
        }
        accountId = Integer.parseInt(accountBox.getValue(accountBox.getSelectedIndex()));
      }
      else
      {
        // For service recalculation accountId stays 0 and is still sent in finishStep.
        accountId = 0;
      }
      // The sum must parse as a non-zero double. Empty text leaves it at 0 and fails the check
      // below; "abc" fails parsing, "-150.5" passes, and "0" is rejected.
      recalcSum = 0.0D;
      String s = recalcSumField.getText();
      if ((s != null) && (s.length() > 0)) {
        try {
          recalcSum = Double.parseDouble(s);
        }
        catch (NumberFormatException e) {
          Window.alert(Resources.MSG.wizard_sumNotSpecified());
          return false;
        }
      }
      if (recalcSum == 0.0D) {
        Window.alert(Resources.MSG.wizard_sumNotSpecified());
        return false;
      }
      if ((reasonField.getText() == null) || (reasonField.getText().length() == 0)) {
        Window.alert(Resources.MSG.wizard_reasonNotSpecified());
        return false;
      }
      // Rows 0 to 3 are the same for both kinds. Row 4 holds the element count and, for contract
      // kind, row 5 the chosen account. User text is escaped before it goes into the bold HTML.
      table.removeAllRows();
      table.setWidget(0, 0, createHTML(Resources.MSG.tariff()));
      table.setWidget(0, 1, createHTML("<b>" + SafeHtmlUtils.htmlEscape(tariffBox.getItemText(tariffBox.getSelectedIndex())) + "</b>"));
      table.setWidget(1, 0, createHTML(Resources.MSG.wizard_recalc_sum()));
      table.setWidget(1, 1, createHTML("<b>" + recalcSum + "</b>"));
      table.setWidget(2, 0, createHTML(Resources.MSG.wizard_recalc_descr()));
      table.setWidget(2, 1, createHTML("<b>" + SafeHtmlUtils.htmlEscape(reasonField.getText()) + "</b>"));
      table.setWidget(3, 0, createHTML(Resources.MSG.wizard_recalc_kind()));
      table.setWidget(3, 1, createHTML("<b>" + (contractButton.getValue().booleanValue() ? contractButton.getText() : serviceButton.getText()) + "</b>"));
      if (contractButton.getValue()) {
        contractList = new Vector();
        // contractId 0 means all contracts, so every positive value in contractBox is collected
        // and the -1 and 0 sentinel items are skipped. For example, values -1, 0, 12, 15 give [12,
        // 15] and a count of 2. A value of -1 stops here with an alert.
        if (contractId <= 0)
        {
          if (contractId == 0) {
            for (int i = 0; i < contractBox.getItemCount(); i++) {
              int id = Integer.parseInt(contractBox.getValue(i));
              if (id > 0)
                contractList.add(Integer.valueOf(id));
            }
          }
          else
          {
            Window.alert(Resources.MSG.wizard_contractNotSpecified());
            return false;
          }
        }
        else
        {
          contractList.add(Integer.valueOf(contractId));
        }
        table.setWidget(4, 0, createHTML(Resources.MSG.wizard_contract_count()));
        table.setWidget(4, 1, createHTML("<b>" + contractList.size() + "</b>"));
        table.setWidget(5, 0, createHTML(Resources.MSG.wizard_account()));
        table.setWidget(5, 1, createHTML("<b>" + SafeHtmlUtils.htmlEscape(accountBox.getItemText(accountBox.getSelectedIndex())) + "</b>"));
      }
      else {
        serviceList = new Vector();
        // The same sentinel rules apply to services, except that -1 leaves the list empty. The
        // size check below turns that into an alert, and it also catches 0 when there are no real
        // service items.
        if (serviceId > 0)
          serviceList.add(Integer.valueOf(serviceId));
        else if (serviceId == 0) {
          for (int i = 0; i < serviceBox.getItemCount(); i++) {
            int id = Integer.parseInt(serviceBox.getValue(i));
            if (id > 0) {
              serviceList.add(Integer.valueOf(id));
            }
          }
        }
        if (serviceList.size() == 0) {
          Window.alert(Resources.MSG.wizard_serviceNotSpecified());
          return false;
        }
        table.setWidget(4, 0, createHTML(Resources.MSG.wizard_service_count()));
        table.setWidget(4, 1, createHTML("<b>" + serviceList.size() + "</b>"));
      }
      return true;
    }
    return false;
  }

  protected void finishStep()
  {
    // In the demo build nothing is sent and the wizard stays open.
    if (wa.isDemoVersion()) {
      Window.alert(Resources.MSG.changingNotSupported());
      return;
    }
    AsyncCallback<Void> callback = new AsyncCallback<Void>()
    {
      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(Void result)
      {
        Window.alert(Resources.MSG.wizard_recalc_complete() + ".");
        RecalculationWizard.this.closeWizard();
      }
    };
    // Every parameter travels as a string: kind is "true" for contract and "false" for service
    // recalculation, the reason goes under ref_id, and account is 0 when no account applies.
    HashMap<String, String> prop = new HashMap<String, String>();
    prop.put("tariff", tariffId + "");
    prop.put("ref_id", reasonField.getText());
    prop.put("kind", contractButton.getValue() + "");
    prop.put("amount", recalcSum + "");
    prop.put("account", accountId + "");
    List<Integer> elements;
    // The list matches the radio choice, so it is the one that runStep(5) filled for that same
    // kind.
    if (contractButton.getValue())
      elements = contractList;
    else {
      elements = serviceList;
    }
    wa.n4Svc.recalculation(prop, elements, callback);
  }

  private void loadContractGroups()
  {
    // Returns at once while the group box has not been created yet.
    if (contractGroupBox == null) {
      return;
    }
    // The dependent boxes are cleared first, so stale contracts and services do not show while the
    // groups are being fetched.
    contractBox.clear();
    serviceBox.clear();

    wa.n4Svc.getElementCollection("", 0, Integer.MAX_VALUE, "cgroup", new AsyncCallback<dataset>()
    {
      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(dataset result)
      {
        // Each group is appended after the two sentinel items, and the one matching
        // contractGroupId is re-selected.
        for (obj4 obj : result.elements) {
          contractGroupBox.addItem(((obj4_cgroup)obj).getName(), obj.getId() + "");
          if (contractGroupId == obj.getId())
          {
            int i = contractGroupBox.getItemCount() - 1;
            contractGroupBox.setSelectedIndex(i);
          }
        }
        // For -1 or 0, index contractGroupId + 1 picks the sentinel: -1 gives index 0 (not
        // selected) and 0 gives index 1 (all).
        if (contractGroupId <= 0)
          contractGroupBox.setSelectedIndex(contractGroupId + 1);
        // Contracts load only after the groups arrive, chaining the cascade.
        loadContracts();
      }
    });
  }

  private void loadContracts()
  {
    if (contractBox == null) {
      return;
    }
    contractBox.clear();
    // The not-selected item goes in at once, and the all item is added only on success, giving
    // values -1 and 0 at indexes 0 and 1.
    contractBox.addItem(Resources.MSG.report_not_selected(), "-1");

    String query = "";
    // A positive group narrows the query to that parent; -1 and 0 both query without a group
    // filter, and tariffId is passed as its own filter.
    if (contractGroupId > 0)
      query = "parent=" + contractGroupId;
    wa.n4Svc.getContracts(query, tariffId, new AsyncCallback<List<obj4_contract>>()
    {
      public void onFailure(Throwable caught)
      {
        // On failure even the not-selected item is removed, which leaves the box empty.
        contractBox.clear();
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(List<obj4_contract> result)
      {
        contractBox.addItem(Resources.MSG.report_all(), "0");
        boolean found = false;
        for (obj4_contract obj : result) {
          contractBox.addItem(obj.getName(), obj.getId() + "");
          // A contract matching the remembered contractId is re-selected, and its services are
          // loaded.
          if (contractId == obj.getId())
          {
            found = true;
            int i = contractBox.getItemCount() - 1;
            contractBox.setSelectedIndex(i);
            loadServices();
          }
        }
        // If the remembered contract is not in the new list, for example after a group change, it
        // falls back to -1, so the branch below selects index 0.
        if ((contractId > 0) && !found)
          contractId = -1;
        if (contractId <= 0) {
          contractBox.setSelectedIndex(contractId + 1);
          // With no single contract chosen, serviceId is reset to 0 and the services of the whole
          // tariff are listed.
          serviceId = 0;
          loadServices();
        }
      }
    });
  }

  protected void loadServices()
  {
    if (serviceBox == null) {
      return;
    }
    serviceBox.clear();
    AsyncCallback<dataset> callback = new AsyncCallback<dataset>()
    {
      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(dataset result)
      {
        // The all item (value 0) follows the not-selected item when one was added, and comes first
        // when a specific contract is chosen.
        serviceBox.addItem(Resources.MSG.report_all(), "0");
        for (obj4 obj : result.elements) {
          obj4_service service = (obj4_service)obj;
          serviceBox.addItem(service.getHr_acctunit() + " " + service.getHr_tariff(), obj.getId() + "");
          if (serviceId == obj.getId())
          {
            int i = serviceBox.getItemCount() - 1;
            serviceBox.setSelectedIndex(i);
          }
        }
      }
    };
    serviceBox.clear();
    // The -1 item is offered only when no single contract is chosen.
    if (contractId <= 0)
      serviceBox.addItem(Resources.MSG.report_not_selected(), "-1");
    String query = "tariff_id=" + tariffId;
    // Without a contract, every service of the tariff is listed; with one, only that contract's
    // services are listed, under the same tariff filter.
    if (contractId <= 0)
      wa.n4Svc.getElementCollection(query, 0, Integer.MAX_VALUE, "service", callback);
    else
      wa.n4Svc.getContractElements(query, contractId, 0, Integer.MAX_VALUE, "service", callback);
  }

  protected void loadAccounts()
  {
    if (accountBox == null) {
      return;
    }
    accountBox.clear();
    AsyncCallback<dataset> callback = new AsyncCallback<dataset>()
    {
      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(dataset result)
      {
        for (obj4 obj : result.elements) {
          obj4_account acc = (obj4_account)obj;
          // Items show the account id and its currency; the value is the id that runStep(5) parses
          // into accountId.
          accountBox.addItem(acc.getId() + " " + acc.getHr_currency(), obj.getId() + "");
        }
      }
    };
    // Uses whatever contractId holds when page 4 is entered.
    wa.n4Svc.getContractElements("", contractId, 0, Integer.MAX_VALUE, "account", callback);
  }

  protected String getHelpId() {
    return "recalculationWizard";
  }
}
