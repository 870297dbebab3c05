/*
 * A three-step wizard that moves money from one account of a contract to another account. The
 * target account may belong to the same contract or to one picked through a contract lookup. Step
 * 1 collects the amount and the kind of transfer. runStep(2) validates these and loads the target
 * contract's accounts into a checkbox table, and runStep(3) takes the first checked account and
 * shows a summary. finishStep debits the source account and, only after that succeeds, credits the
 * target account.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.types.LookupDialog;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TransferWizard extends AbstractWizard{
  
  private Webadmin wa;
  private obj4_account account;
  private obj4_contract contract;
  private obj4_account otherAccount;
  private obj4_contract otherContract;
  
  private VerticalPanel accountsPanel;
  
  private VerticalPanel finishPanel;
  
  private PelvoraTable accountTable;
  private Vector<obj4> accounts;
  private ListBox kindBox;
  private TextBox sumText;
  private Label fromLabel;
  private Label toLabel;
  private Label sumLabel;
  
  private HorizontalPanel contractPanel;
  private Label otherContractLabel;
  
  public TransferWizard(ClickHandler backHandler, Webadmin wa, obj4_account account, obj4_contract contract){
    super(backHandler);
    this.wa = wa;
    this.account = account;
    this.contract = contract;
    // Defaults to the current contract, which matches kindBox index 0 being selected initially.
    this.otherContract = contract;
    init();
  }

  @Override
  protected int getSteps() {
    return 3;
  }

  @Override
  protected void initSteps() {
    VerticalPanel vp = new VerticalPanel();
    vp.setWidth("100%");
    vp.setSpacing(5);
    
    vp.add(createHLabel(Resources.MSG.contract()+": "+contract.getName()));

    vp.add(createLabel(Resources.MSG.account()+":"));
    
    Grid g = new Grid(3,2);
    g.setBorderWidth(0);
    g.setCellPadding(3);
    g.setCellSpacing(0);
    g.setWidth("100%");
    g.getColumnFormatter().setWidth(0, "150px");
    g.addStyleName(StyleConst.TABLE_A);
    g.setWidget(0, 0, createBoldLabel("ID"));
    g.setWidget(0, 1, createLabel(account.getId()+""));
    
    g.setWidget(1, 0, createBoldLabel(Resources.MSG.currency()));
    g.setWidget(1, 1, createLabel(account.getHr_currency()));

    g.setWidget(2, 0, createBoldLabel(Resources.MSG.balance()));
    g.setWidget(2, 1, createLabel(account.getBalance()+""));
    
    vp.add(g);
    
    HorizontalPanel hp = createHorizontalPanel();
    hp.add(createLabel(Resources.MSG.wizard_transfer_sum()));
    sumText = createTextBox();
    hp.add(sumText);
    vp.add(hp);
    
    kindBox = new ListBox();
    kindBox.setStyleName(StyleConst.PLAIN_TEXT);
    kindBox.addItem(Resources.MSG.wizard_transfer_selfcontract());
    kindBox.addItem(Resources.MSG.wizard_transfer_othercontract());
    kindBox.setSelectedIndex(0);
    // Index 0 means the same contract. Index 1 clears otherContract so that step 2 refuses to
    // continue until a contract is picked through the lookup. Either way the previously shown
    // contract name is cleared.
    kindBox.addChangeHandler(new ChangeHandler() {
      public void onChange(ChangeEvent event) {
        if (kindBox.getSelectedIndex() == 0){
          otherContract = contract;
          contractPanel.setVisible(false);
        }else{
          otherContract = null;
          contractPanel.setVisible(true);
        }
        otherContractLabel.setText("");
      }
    });
    vp.add(kindBox);
    contractPanel = createHorizontalPanel();
    contractPanel.add(new Label(Resources.MSG.wizard_transfer_selectContract()));
    Button button = new Button("[...]");
    button.setStyleName(StyleConst.SMALL_BUTTON);
    button.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        new LookupDialog(new LookupDialog.ResultHandler(){
          public void handle(obj4 selected) {
            // Closing the lookup without a choice (null) keeps the previous otherContract and
            // label.
            if (selected != null){
              otherContract = (obj4_contract)selected;
              otherContractLabel.setText(otherContract.getName());
            }
          }
        }, "contract");
      }
    });
    contractPanel.add(button);
    otherContractLabel = createLabel("");
    contractPanel.add(otherContractLabel);
    contractPanel.setVisible(false);
    vp.add(contractPanel);
    
    addPanel(1, vp);
  }

  @Override
  protected String getTitle(int current_step, int steps) {
    return Resources.MSG.wizard_transfer(current_step, steps);
  }

  @Override
  protected boolean runStep(int step) {
    // Each case validates the input of the previous page, installs the panel for the given step
    // and returns true. On bad input it shows an alert and returns false.
    switch (step){
    case 2:
      String s = sumText.getText();
      double sum = 0.0;
      // Empty or unparsable text leaves sum at 0.0, so for example "abc" and "-5" both end in the
      // nosum alert.
      if (s != null && s.length() > 0){
        try{
          sum = Double.parseDouble(s);
        }catch(Exception e){}
      }
      if (sum <= 0.0){
        Window.alert(Resources.MSG.wizard_transfer_nosum());
        return false;
      }
      // A sum equal to the balance passes, so an account may be emptied completely.
      if (sum > account.getBalance()){
        Window.alert(Resources.MSG.wizard_transfer_sumbig());
        return false;
      }
      if (kindBox.getSelectedIndex() == 0){
        addPanel(step, getAccountsPanel());
        return true;
      }else{
        if (otherContract == null){
          Window.alert(Resources.MSG.wizard_transfer_notSelectContract());
          return false;
        }else{
          addPanel(step, getAccountsPanel());
          return true;        
        }
      }
    case 3:
      // A row count of 1 means only the header row exists, so no accounts were loaded.
      if (accountTable.getRowCount() == 1){
        Window.alert(Resources.MSG.wizard_transfer_noaccounts());
        return false;
      }
      // Row i corresponds to accounts.get(i-1) because row 0 is the header. When several boxes are
      // checked, the lowest checked row wins.
      for (int i = 1; i < accountTable.getRowCount(); i++){
        if (((CheckBox)accountTable.getWidget(i, 0)).getValue()){
          otherAccount = (obj4_account)accounts.get(i-1);
          addPanel(step, getFinishPanel());
          return true;
        }
      }
      Window.alert(Resources.MSG.wizard_transfer_notSelectAcc());
      return false;  
    default:
      return false;  
    }
  }

  // контекстная помощ по мастеру
  protected String getHelpId(){
    return "transferWizard";
  }

  /**
   * The panel is built once and reused, but its labels are refreshed on every call, so going back
   * and choosing again shows the current source, target and sum.
   */
  private Panel getFinishPanel() {
    if (finishPanel == null){
      finishPanel = new VerticalPanel();
      finishPanel.setSpacing(5);
      fromLabel = createLabel("");
      finishPanel.add(fromLabel);
      toLabel = createLabel("");
      finishPanel.add(toLabel);
      HorizontalPanel hp = createHorizontalPanel();
      hp.add(createLabel(Resources.MSG.wizard_transfer_sum()));
      sumLabel = createLabel("");
      hp.add(sumLabel);
      finishPanel.add(hp);
      finishPanel.add(createHTML(Resources.MSG.completeTransactionComment()));
    }
    fromLabel.setText(Resources.MSG.wizard_transfer_from(account.getId(), contract.getName()));
    toLabel.setText(Resources.MSG.wizard_transfer_to(otherAccount.getId(), otherContract.getName()));
    sumLabel.setText(sumText.getText());
    return finishPanel;
  }

  /**
   * The table is created once, and runStep(3) depends on it existing. Next stays disabled until
   * the account lookup returns at least one account other than the source.
   */
  private VerticalPanel getAccountsPanel(){
    if (accountsPanel == null){
      accountsPanel = new VerticalPanel();
      accountsPanel.setSpacing(5);

      accountsPanel.add(createLabel(Resources.MSG.lookup_element()+" "+Resources.MSG.account()));
    
      accountTable = new PelvoraTable();
      accountTable.setBorderWidth(1);
      accountTable.setCellPadding(3);
      accountTable.setCellSpacing(0);
      accountTable.setWidth("100%");
      accountTable.getRowFormatter().addStyleName(0, StyleConst.TABLE_H);
      accountTable.addClickHandler(this);
      accountTable.addStyleName(StyleConst.TABLE_A);
      accountTable.setWidget(0, 0, createHTML("&nbsp;"));
      accountTable.getCellFormatter().setWidth(0, 0, "24");
      accountTable.setWidget(0, 1, createBoldLabel("ID"));
      accountTable.setWidget(0, 2, createBoldLabel(Resources.MSG.currency()));
      accountTable.setWidget(0, 3, createBoldLabel(Resources.MSG.balance()));
      ScrollPanel scroll = new ScrollPanel(accountTable);
      scroll.setWidth("100%");
      scroll.setHeight("200");
      accountsPanel.add(scroll);
    }
    next_button.setEnabled(false);
    if (otherContract.getAccount_list() != null && otherContract.getAccount_list().length() > 0){
      String query = null;
      // account_list is a comma-separated list of ids, and it is turned into an OR query. For
      // example, "5,7" becomes "id=5 or id=7".
      for (String accId: otherContract.getAccount_list().split(",")){
        if (query != null){
          query += " or id="+accId;
        }else{
          query = "id="+accId;
        }
      }
      wa.n4Svc.getElementCollection(query, 0, Integer.MAX_VALUE, "account", new AsyncCallback<dataset>() {
        public void onFailure(Throwable caught) {
          next_button.setEnabled(false);
          new WebadminExceptionHandler(caught);
        }
        public void onSuccess(dataset result) {
          // Rows are removed from the bottom up down to row 1, which keeps the header row and
          // clears entries from an earlier visit.
          for (int r = accountTable.getRowCount()-1; r > 0; r--){
            accountTable.removeRow(r);
          }
          accounts = result.elements;
          // убрать текущий счет, если он входит в список привязанных
          for (obj4 obj: accounts){
            // The break matters because removing from the Vector while the for-each loop is
            // running would make its iterator throw ConcurrentModificationException on the next
            // step.
            if (obj.getId() == account.getId()){
              accounts.remove(obj);
              break;
            }
          }
          int r = 1;
          for (obj4 obj: accounts){
            obj4_account acc = (obj4_account)obj;
            accountTable.setWidget(r, 0, new CheckBox());
            // Ids of 0 or less are shown as an empty cell.
            accountTable.setWidget(r, 1, createLabel(acc.getId()>0?acc.getId()+"":""));
            accountTable.setWidget(r, 2, createLabel(acc.getHr_currency()));
            accountTable.setWidget(r, 3, createLabel(acc.getBalance()+""));
            r++;
          }
          next_button.setEnabled(accounts.size() > 0);
        }
      });
    }else{
      for (int r = accountTable.getRowCount()-1; r > 0; r--){
        accountTable.removeRow(r);
      }
    }
    
    return accountsPanel;
  }

  /**
   * The text is parsed again here, relying on the check in runStep(2). The debit is sent as a
   * negative amount, and the credit call is made only from the debit's success callback, so a
   * failed debit never reaches the target account.
   */
  protected void finishStep() {
    String s = sumText.getText();
    final double sum = Double.parseDouble(s);
    Map<String,String> prop = new HashMap<String, String>();
    // ref_id carries a localized description that names the counterpart account of each balance
    // change.
    prop.put("ref_id", Resources.MSG.wizard_transfer_descrTo(otherAccount.getId()));
    wa.n4Svc.changeBalance(account, -sum, prop, new AsyncCallback<obj4_account>() {
      public void onFailure(Throwable caught) {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(obj4_account result) {
        // The local account objects take their balances from the server replies, so the amounts
        // shown elsewhere match what the server returned.
        account.setBalance(result.getBalance());
        Map<String,String> prop = new HashMap<String, String>();
        prop.put("ref_id", Resources.MSG.wizard_transfer_descrFrom(account.getId()));
        wa.n4Svc.changeBalance(otherAccount, sum, prop, new AsyncCallback<obj4_account>() {
          public void onFailure(Throwable caught) {
            new WebadminExceptionHandler(caught);
          }

          public void onSuccess(obj4_account result) {
            otherAccount.setBalance(result.getBalance());
            Window.alert(Resources.MSG.transactionComplete(Resources.MSG.wizard_transfer_complete()));
            closeWizard();
          }
        });
      }
    });
   
  }

}
